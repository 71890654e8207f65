/*
 * Runs the email registration form: email, password, confirmation, an age checkbox and an
 * agreement checkbox, with a register button enabled only while all five pass their checks.
 * onCreate finds every view, then wires a shared text watcher that recomputes the button on each
 * edit, error watchers and focus listeners from app.login that get this activity and a field
 * index, and watchers that clear each field's EditText error. Eye icons switch each password field
 * between masked and visible input. Other clicks and checkbox changes go to RegisterClickListener
 * and EmailRegisterCheckedListener instances told apart by an integer, and two coroutines start in
 * lifecycleScope at the end of onCreate.
 */
package com.valvivio.novuto

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import app.login.EmailErrorWatcher
import app.login.EmailRegisterCheckedListener
import app.login.RegisterClickListener
import app.login.RegisterFocusListener
import app.login.WaitForStartContinuation
import app.login.WechatAuthLaunchContinuation
import auth.AuthLoadingMask
import auth.EmailRegisterDraft
import auth.applySystemBarInsets
import auth.login.AuthSessionNavigator
import auth.login.LoginViewModel
import auth.login.WechatLoginManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.ui.util.ComposeViewUtils
import validation.AuthInputValidator

@AndroidEntryPoint
class EmailRegisterActivity : Hilt_EmailRegisterActivity() {
    /**
     * These views are public lateinit properties assigned in onCreate; reading one before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var etEmail: EditText
    lateinit var etPassword: EditText
    lateinit var etConfirmPassword: EditText
    private lateinit var ivEye: ImageView
    private lateinit var ivConfirmEye: ImageView
    lateinit var btnRegister: Button
    lateinit var cbAge: CheckBox
    lateinit var cbAgreement: CheckBox
    lateinit var tvEmailError: TextView
    lateinit var tvPasswordError: TextView
    lateinit var tvConfirmPasswordError: TextView
    private lateinit var tvAgreementText: TextView
    private lateinit var tvPhoneLogin: TextView
    private lateinit var tvWechatLogin: TextView
    private lateinit var tvHelp: TextView
    private lateinit var llPhone: LinearLayout
    private lateinit var llWechat: LinearLayout

    /**
     * Created lazily on first access and scoped to this activity, so the same LoginViewModel
     * instance survives a configuration change.
     */
    val viewModel: LoginViewModel by viewModels()
    /**
     * False means the field uses the masked password input type; each tap on the matching eye icon
     * flips it and swaps the input type and the icon together.
     */
    private var passwordVisible = false
    private var confirmPasswordVisible = false

    /** Whether the password is shown as plain text; RegisterClickListener 3 flips it. */
    var hasInjectedState = false

    /** Whether the confirmation is shown as plain text; RegisterClickListener 4 flips it. */
    var ageAgreementChecked = false

    /** Set once navigation after a WeChat login has started, so it starts only once. */
    var agreementsVisible = false

    /**
     * Hilt injects these fields during super.onCreate, so they can be used from onCreate onward
     * but not in field initializers.
     */
    @Inject
    lateinit var emailRegisterDraft: EmailRegisterDraft

    @Inject
    lateinit var authPostLoginNavigator: AuthSessionNavigator

    @Inject
    lateinit var wechatAuthManager: WechatLoginManager

    /**
     * Built in onCreate around the auth_top_overlay view and attached to this activity right away.
     */
    lateinit var authLoadingMask: AuthLoadingMask

    /**
     * Checks the age box before the agreement box and stops at the first unchecked one, so only
     * one toast shows: with both unchecked, only the age hint appears and false is returned; true
     * comes back only when both are checked.
     */
    fun areAgreementsChecked(): Boolean {
        if (!cbAge.isChecked) {
            Toast.makeText(this, getString(R.string.hint_age_unchecked), Toast.LENGTH_SHORT).show()
            return false
        }
        if (!cbAgreement.isChecked) {
            Toast.makeText(this, getString(R.string.hint_agreement_unchecked), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Recomputes the button from the current contents of every field, not just the edited one. The
     * email is trimmed before validation but passwords are compared raw, so "secret1 " and
     * "secret1" do not match. The match also needs a non-empty confirmation, so two empty password
     * fields never count as matching.
     */
    fun updateRegisterButton() {
        val email = etEmail.text.toString().trim()
        val isEmailValid = LoginViewModel.isValidEmail(email)
        val isPasswordValid = AuthInputValidator.isValidPassword(etPassword.text.toString())
        val isPasswordMatch = etPassword.text.toString() == etConfirmPassword.text.toString() && etConfirmPassword.text.toString().isNotEmpty()
        val isAgeValid = cbAge.isChecked
        val isAgreementValid = cbAgreement.isChecked
        setRegisterButtonState(isEmailValid && isPasswordValid && isPasswordMatch && isAgeValid && isAgreementValid)
    }

    /**
     * Keeps enabled state, background drawable and text color in step, so the button's look always
     * follows its state.
     */
    fun setRegisterButtonState(enabled: Boolean) {
        btnRegister.isEnabled = enabled
        btnRegister.setBackgroundResource(if (enabled) R.drawable.shape_btn_bg else R.drawable.shape_btn_bg_gray)
        btnRegister.setTextColor(if (enabled) getColor(R.color.color_green_btn) else getColor(R.color.color_gray_text))
    }

    /** Every id looked up here is in this screen's layout, so a lookup never returns null. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // setContentView must come before every lookup below, since the non-null findViewById
        // override throws if an id is not found in the inflated layout.
        setContentView(R.layout.activity_email_register)
        applySystemBarInsets()
        authLoadingMask = AuthLoadingMask(findViewById(R.id.auth_top_overlay))
        authLoadingMask.attach(this)
        etEmail = findViewById(R.id.et_email)
        etPassword = findViewById(R.id.et_password)
        etConfirmPassword = findViewById(R.id.et_confirm_password)
        ComposeViewUtils.styleHint(etEmail)
        ComposeViewUtils.styleHint(etPassword)
        ComposeViewUtils.styleHint(etConfirmPassword)
        ivEye = findViewById(R.id.iv_eye_password)
        ivConfirmEye = findViewById(R.id.iv_eye_confirm)
        btnRegister = findViewById(R.id.btn_register)
        cbAge = findViewById(R.id.cb_age)
        cbAgreement = findViewById(R.id.cb_agreement)
        tvEmailError = findViewById(R.id.tv_email_error)
        tvPasswordError = findViewById(R.id.tv_password_error)
        tvConfirmPasswordError = findViewById(R.id.tv_confirm_password_error)
        tvAgreementText = findViewById(R.id.tv_agreement_text)
        tvPhoneLogin = findViewById(R.id.tv_phone_login)
        tvWechatLogin = findViewById(R.id.tv_wechat_login)
        tvHelp = findViewById(R.id.tv_help)
        llPhone = findViewById(R.id.ll_phone)
        llWechat = findViewById(R.id.ll_wechat)
        ComposeViewUtils.setAgreementText(tvAgreementText, cbAgreement)
        findViewById<TextView>(R.id.btn_back_top).setOnClickListener { finish() }
        ComposeViewUtils.styleCheckBox(cbAge)
        // No watcher has fired yet, so the button starts disabled until something re-evaluates it.
        setRegisterButtonState(false)
        // Tapping the age text goes to RegisterClickListener with index 0; the same class also
        // handles phone (1), WeChat (2) and register (5) below.
        findViewById<TextView>(R.id.tv_age_text).setOnClickListener(RegisterClickListener(this, 0))
        ivEye.setOnClickListener {
            passwordVisible = !passwordVisible
            etPassword.inputType = if (passwordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            ivEye.setImageResource(if (passwordVisible) R.drawable.ic_eye_open else R.drawable.ic_eye_close)
            // Replacing the input type can move the cursor, so it is put back at the end of the
            // text.
            etPassword.setSelection(etPassword.text.length)
        }
        ivConfirmEye.setOnClickListener {
            confirmPasswordVisible = !confirmPasswordVisible
            etConfirmPassword.inputType = if (confirmPasswordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            ivConfirmEye.setImageResource(if (confirmPasswordVisible) R.drawable.ic_eye_open else R.drawable.ic_eye_close)
            etConfirmPassword.setSelection(etConfirmPassword.text.length)
        }
        // One watcher instance serves all three fields, so an edit in any of them re-runs
        // updateRegisterButton over every field.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateRegisterButton()
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        etEmail.addTextChangedListener(watcher)
        etPassword.addTextChangedListener(watcher)
        etConfirmPassword.addTextChangedListener(watcher)
        // The index passed to each error watcher and focus listener matches the field it is
        // attached to: 0 email, 1 password, 2 confirmation.
        etEmail.addTextChangedListener(EmailErrorWatcher(this, 0))
        etPassword.addTextChangedListener(EmailErrorWatcher(this, 1))
        etConfirmPassword.addTextChangedListener(EmailErrorWatcher(this, 2))
        etEmail.setOnFocusChangeListener(RegisterFocusListener(this, 0))
        etPassword.setOnFocusChangeListener(RegisterFocusListener(this, 1))
        etConfirmPassword.setOnFocusChangeListener(RegisterFocusListener(this, 2))
        // Each edit clears the EditText's own error popup, so an error set on the field disappears
        // as soon as the user types.
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) { etEmail.error = null }
            override fun afterTextChanged(s: Editable?) {}
        })
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) { etPassword.error = null }
            override fun afterTextChanged(s: Editable?) {}
        })
        etConfirmPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) { etConfirmPassword.error = null }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Index 0 is attached to the age box and 1 to the agreement box.
        cbAge.setOnCheckedChangeListener(EmailRegisterCheckedListener(this, 0))
        cbAgreement.setOnCheckedChangeListener(EmailRegisterCheckedListener(this, 1))
        btnRegister.setOnClickListener(RegisterClickListener(this, 5))
        // finish() drops this screen, so Back from phone registration does not return here.
        llPhone.setOnClickListener(RegisterClickListener(this, 1))
        llWechat.setOnClickListener(RegisterClickListener(this, 2))
        // Both coroutines run in lifecycleScope and are cancelled when the activity is destroyed.
        lifecycleScope.launch { WaitForStartContinuation() }
        lifecycleScope.launch { WechatAuthLaunchContinuation() }
    }

    /**
     * Empties the text and uses GONE rather than INVISIBLE, so the hidden message takes no layout
     * space.
     */
    fun clearAndHide(v: TextView) {
        v.text = ""
        v.visibility = View.GONE
    }
}
