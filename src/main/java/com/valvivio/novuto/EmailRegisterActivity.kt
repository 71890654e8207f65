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
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import auth.AuthSessionStore
import auth.CodeVerifier
import auth.EmailRegisterDraft
import auth.login.LoginViewModel
import base.ActivityCallbackHolder
import com.amap.api.col._3nsl.H0_2
import dagger.hilt.android.AndroidEntryPoint
import display.ListFactory
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.ui.util.ComposeViewUtils
import validation.AuthInputValidator

@AndroidEntryPoint
class EmailRegisterActivity : ActivityCallbackHolder() {
    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var ivEye: ImageView
    private lateinit var ivConfirmEye: ImageView
    private lateinit var btnRegister: Button
    private lateinit var cbAge: CheckBox
    private lateinit var cbAgreement: CheckBox
    private lateinit var tvAgreementText: TextView
    private lateinit var tvPhoneLogin: TextView
    private lateinit var tvWechatLogin: TextView
    private lateinit var tvHelp: TextView
    private lateinit var llPhone: LinearLayout
    private lateinit var llWechat: LinearLayout

    private val viewModel: LoginViewModel by viewModels()
    private var passwordVisible = false
    private var confirmPasswordVisible = false
    private var isRegistering = false

    @Inject
    lateinit var emailRegisterDraft: EmailRegisterDraft

    @Inject
    lateinit var sessionStore: AuthSessionStore

    @Inject
    lateinit var codeVerifier: CodeVerifier

    private lateinit var overlayHelper: H0_2

    /**
     * Age is checked before the agreement, so only the first unticked box gets a toast. Both the
     * register and WeChat paths rely on this check before acting.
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
     * Rebuilt from scratch on every change. The email is trimmed before validation, but the
     * passwords are compared untrimmed, so "abc " and "abc" do not match. An empty confirm field
     * never counts as a match, even when the password is empty too.
     */
    private fun updateRegisterButton() {
        val email = etEmail.text.toString().trim()
        val isEmailValid = LoginViewModel.isValidEmail(email)
        val isPasswordValid = AuthInputValidator.isValidPassword(etPassword.text.toString())
        val isPasswordMatch = etPassword.text.toString() == etConfirmPassword.text.toString() && etConfirmPassword.text.toString().isNotEmpty()
        val isAgeValid = cbAge.isChecked
        val isAgreementValid = cbAgreement.isChecked
        setRegisterButtonState(isEmailValid && isPasswordValid && isPasswordMatch && isAgeValid && isAgreementValid)
    }

    /**
     * Enabled state, background and text colour always change together here. Setting isEnabled
     * alone elsewhere would leave the button's look out of step.
     */
    private fun setRegisterButtonState(enabled: Boolean) {
        btnRegister.isEnabled = enabled
        btnRegister.setBackgroundResource(if (enabled) R.drawable.shape_btn_bg else R.drawable.shape_btn_bg_gray)
        btnRegister.setTextColor(if (enabled) getColor(R.color.color_green_btn) else getColor(R.color.color_gray_text))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ListFactory.prepareWindow(this)
        setContentView(R.layout.activity_email_register)
        ListFactory.applyWindowInsets(this)
        // The overlay view is looked up by id, so this has to come after setContentView.
        overlayHelper = H0_2(findViewById(R.id.auth_top_overlay))
        overlayHelper.c(this)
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
        tvAgreementText = findViewById(R.id.tv_agreement_text)
        tvPhoneLogin = findViewById(R.id.tv_phone_login)
        tvWechatLogin = findViewById(R.id.tv_wechat_login)
        tvHelp = findViewById(R.id.tv_help)
        llPhone = findViewById(R.id.ll_phone)
        llWechat = findViewById(R.id.ll_wechat)
        ComposeViewUtils.setAgreementText(tvAgreementText, cbAgreement)
        findViewById<TextView>(R.id.btn_back_top).setOnClickListener { finish() }
        ComposeViewUtils.styleCheckBox(cbAge)
        // Start disabled, because no watcher or checkbox listener has fired yet.
        setRegisterButtonState(false)
        // Changing inputType can move the caret, so the selection is put back at the end of the
        // text afterwards.
        ivEye.setOnClickListener {
            passwordVisible = !passwordVisible
            etPassword.inputType = if (passwordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            ivEye.setImageResource(if (passwordVisible) R.drawable.ic_eye_open else R.drawable.ic_eye_close)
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
        // This one watcher is shared by all three fields, so any keystroke in any of them rechecks
        // the whole form.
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
        etEmail.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) updateRegisterButton()
        }
        etPassword.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) updateRegisterButton()
        }
        etConfirmPassword.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) updateRegisterButton()
        }
        // These separate watchers clear a field's error as soon as that field is edited.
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
        cbAge.setOnCheckedChangeListener { _, _ ->
            updateRegisterButton()
        }
        cbAgreement.setOnCheckedChangeListener { _, _ ->
            updateRegisterButton()
        }
        // Only the trimmed email is forwarded, under the "email" extra that
        // EmailRegisterCodeActivity reads.
        btnRegister.setOnClickListener {
            if (areAgreementsChecked()) {
                val email = etEmail.text.toString().trim()
                startActivity(Intent(this, EmailRegisterCodeActivity::class.java).apply {
                    putExtra("email", email)
                })
            }
        }
        // finish() drops this screen, so Back from SMS login does not return here.
        llPhone.setOnClickListener {
            startActivity(Intent(this, SmsLoginActivity::class.java))
            finish()
        }
        // WeChat auth needs both boxes ticked, but not a valid email or password.
        llWechat.setOnClickListener {
            if (areAgreementsChecked()) {
                viewModel.requestWechatAuth()
            }
        }
        // While loading, the button is forced off. When loading ends, its state is recomputed from
        // the fields rather than simply re-enabled.
        lifecycleScope.launch {
            viewModel.isLoading.collect { loading ->
                isRegistering = loading
                if (loading) setRegisterButtonState(false) else updateRegisterButton()
            }
        }
        lifecycleScope.launch {
            // Null messages are skipped, so a cleared error shows no toast.
            viewModel.errorMessage.collect { message ->
                if (message != null) {
                    Toast.makeText(this@EmailRegisterActivity, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun clearAndHide(v: TextView) {
            v.text = ""
            v.visibility = View.GONE
        }
    }
}
