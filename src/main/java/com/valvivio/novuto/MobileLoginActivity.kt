/*
 * Runs the phone login screen: it binds views from the layout, fills the phone field from this
 * activity's preferences, and hands clicks, text changes and the agreement checkbox to indexed
 * listener objects that receive this activity. Field styling is handled here: a focus change swaps
 * the input container's background, and any edit in any field restyles all three fields.
 * updateLoginButtonState enables the login button only for a valid phone, a valid input for the
 * current mode and a checked agreement. Two lifecycle-scoped coroutines are launched last, after
 * every lateinit view field has been assigned.
 */
package com.valvivio.novuto

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.content.SharedPreferences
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
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.injection.CheckedChangeListener
import app.login.MobileLoginClickListener
import app.login.MobileLoginLifecycleCollector
import app.login.MobileLoginLifecycleStarter
import app.login.MobileLoginTextWatcher
import auth.AuthLoadingMask
import auth.applySystemBarInsets
import auth.login.AuthSessionNavigator
import auth.login.LoginViewModel2
import auth.login.WechatLoginManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.ui.util.ComposeViewUtils
import validation.AuthInputValidator

@AndroidEntryPoint
class MobileLoginActivity : Hilt_MobileLoginActivity() {

    /**
     * Obtained through viewModels(), so it is scoped to this activity and kept across
     * configuration changes.
     */
    val viewModel: LoginViewModel2 by viewModels()

    /**
     * Hilt assigns these lateinit fields during super.onCreate, so they can't be read before that
     * call.
     */
    @Inject
    lateinit var authPostLoginNavigator: AuthSessionNavigator

    @Inject
    lateinit var wechatAuthManager: WechatLoginManager

    /**
     * Lazy, so the preferences are opened on first use; getPreferences returns a file private to
     * this activity class.
     */
    private val prefs by lazy { getPreferences(MODE_PRIVATE) }

    /** The same preferences for MobileLoginStateCollector, which saves the phone on success. */
    val preferencesLazy: Lazy<SharedPreferences> = lazy { prefs }

    lateinit var etPhone: EditText
    lateinit var etPassword: EditText
    lateinit var etCode: EditText
    lateinit var passwordIndicator: View
    lateinit var codeIndicator: View
    private lateinit var ivEye: ImageView
    lateinit var btnLogin: Button
    lateinit var cbAgreement: CheckBox
    lateinit var llPassword: View
    lateinit var llCode: View
    lateinit var tvPhoneError: TextView
    lateinit var tvPasswordError: TextView
    lateinit var tvCodeError: TextView
    lateinit var authLoadingMask: AuthLoadingMask

    /** Whether the password is shown as plain text; MobileLoginClickListener flips it. */
    var hasSavedState = false

    /** Set while a WeChat login runs, so its success keeps the mask up until navigation. */
    var injected = false

    /** Set once navigation after a login has been started, so it starts only once. */
    var injectionRequested = false
    /**
     * Starts true, matching the password tab; setMode changes it and updateLoginButtonState reads
     * it to decide which input is checked.
     */
    var isPasswordMode = true
    private lateinit var tabPassword: LinearLayout
    private lateinit var tabCode: LinearLayout
    private lateinit var tvCountryCode: TextView
    lateinit var tvGetCode: TextView
    private lateinit var termsView: TextView
    private lateinit var serviceLinkView: TextView
    private lateinit var registerView: TextView
    private lateinit var headerLayout: LinearLayout
    private lateinit var footerLayout: LinearLayout

    /** Every id looked up here is in this screen's layout, so a lookup never returns null. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.novo_fragment_login_refactored)
        applySystemBarInsets()

        // The loading mask wraps the top overlay view and is attached to this activity before any
        // listener that might show it is registered.
        authLoadingMask = AuthLoadingMask(findViewById(R.id.auth_top_overlay)).also { it.attach(this) }
        // Vertical gradient behind the whole screen
        val contentRoot: View? = findViewById(android.R.id.content)
        // The content root is checked for null before the three-stop, top-to-bottom linear
        // gradient is set as its background.
        if (contentRoot != null) {
            val gradient = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF5BA0FF.toInt(), 0xFFB8D8FF.toInt(), 0xFFEEF2F3.toInt())
            )
            gradient.gradientType = GradientDrawable.LINEAR_GRADIENT
            gradient.shape = GradientDrawable.RECTANGLE
            contentRoot.setBackgroundDrawable(gradient)
        }

        headerLayout = findViewById(R.id.mLoginHeader)
        footerLayout = findViewById(R.id.mLoginFooterGroup)
        etPassword = findViewById(R.id.mPasswordInput)
        ivEye = findViewById(R.id.mPasswordToggle)
        btnLogin = findViewById(R.id.mBtnLogin)
        cbAgreement = findViewById(R.id.mAgreementCheckbox)
        tvCountryCode = findViewById(R.id.mCountryCode)
        tabPassword = findViewById(R.id.mTabPassword)
        tabCode = findViewById(R.id.mTabCode)
        passwordIndicator = findViewById(R.id.mTabPasswordIndicator)
        codeIndicator = findViewById(R.id.mTabCodeIndicator)
        llPassword = findViewById(R.id.mPasswordInputContainer)
        llCode = findViewById(R.id.mCodeInputContainer)
        tvPhoneError = findViewById(R.id.mPhoneError)
        tvPasswordError = findViewById(R.id.mPasswordError)
        tvCodeError = findViewById(R.id.mCodeError)
        etPhone = findViewById(R.id.mPhoneInput)
        etCode = findViewById(R.id.mCodeInput)
        tvGetCode = findViewById(R.id.mBtnGetCode)
        ComposeViewUtils.styleHint(etPhone)
        ComposeViewUtils.styleHint(etPassword)
        ComposeViewUtils.styleHint(etCode)
        termsView = findViewById(R.id.mLoginTerms)
        serviceLinkView = findViewById(R.id.mServiceLink)
        registerView = findViewById(R.id.mRegisterAction)
        val agreementText = findViewById<TextView>(R.id.mAgreementText)
        ComposeViewUtils.setAgreementText(agreementText, cbAgreement)

        // Prefill the phone number from the last login
        prefs.getString(KEY_LAST_PHONE, null)?.let {
            // Moving the selection to the text length puts the cursor after the filled-in number;
            // for an 11-digit number it lands at index 11.
            etPhone.setText(it)
            etPhone.setSelection(it.length)
        }
        // The agreement starts unchecked, so the updateLoginButtonState call that follows always
        // leaves the login button disabled at first.
        cbAgreement.isChecked = false

        updateLoginButtonState()

        ivEye.setOnClickListener {
            // Only an inputType of exactly TYPE_CLASS_TEXT counts as visible. Any other value,
            // including the password variation, switches the field to plain text.
            val isVisible = etPassword.inputType == InputType.TYPE_CLASS_TEXT
            if (isVisible) {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT
            }
            // Changing inputType can move the cursor, so it is put back at the end of the text.
            etPassword.setSelection(etPassword.text.length)
        }

        // The other controls get a MobileLoginClickListener; the index picks its action.

        tabPassword.setOnClickListener(MobileLoginClickListener(this, 7))
        tabCode.setOnClickListener(MobileLoginClickListener(this, 8))

        // Each field gets the shared watcher with index 3, its own watcher with index 0, 1 or 2,
        // and a styling watcher. They run in the order they were added.
        val watcher = MobileLoginTextWatcher(this, 3)
        etPhone.addTextChangedListener(watcher)
        etPassword.addTextChangedListener(watcher)
        etCode.addTextChangedListener(watcher)
        etPhone.addTextChangedListener(MobileLoginTextWatcher(this, 0))
        etPassword.addTextChangedListener(MobileLoginTextWatcher(this, 1))
        etCode.addTextChangedListener(MobileLoginTextWatcher(this, 2))

        // Focus changes only swap the container background. Hint color is set by
        // updateFieldVisual, which runs only on text edits.
        etPhone.setOnFocusChangeListener { _, hasFocus ->
            setFieldFocus(etPhone, findViewById(R.id.mPhoneInputContainer), hasFocus)
        }
        etPassword.setOnFocusChangeListener { _, hasFocus ->
            setFieldFocus(etPassword, findViewById(R.id.mPasswordInputContainer), hasFocus)
        }
        etCode.setOnFocusChangeListener { _, hasFocus ->
            setFieldFocus(etCode, findViewById(R.id.mCodeInputContainer), hasFocus)
        }

        // The container background follows focus. The hint gets the theme color when the field is
        // focused or holds text, and the divider color otherwise; an unfocused phone field holding
        // "138" gets the theme color.
        fun updateFieldVisual(input: EditText, container: View?) {
            val hasText = !input.text.isNullOrEmpty()
            val hasFocus = input.hasFocus()
            container?.setBackgroundResource(
                if (hasFocus) R.drawable.a_novuto_auth_input_focused else R.drawable.a_novuto_auth_input
            )
            val color = if (hasFocus || hasText) {
                ContextCompat.getColor(this, R.color.mcolor_theme)
            } else {
                ContextCompat.getColor(this, R.color.mcolor_divider)
            }
            input.setHintTextColor(color)
        }

        // All three fields are restyled on every edit, including whichever of password or code is
        // hidden.
        fun updateStrokeForCurrentFields() {
            updateFieldVisual(etPhone, findViewById(R.id.mPhoneInputContainer))
            updateFieldVisual(etPassword, findViewById(R.id.mPasswordInputContainer))
            updateFieldVisual(etCode, findViewById(R.id.mCodeInputContainer))
        }

        etPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateStrokeForCurrentFields()
            }
        })
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateStrokeForCurrentFields()
            }
        })
        etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateStrokeForCurrentFields()
            }
        })

        // The agreement checkbox gets its own listener type; index 2 here is separate from the
        // click listener indices.
        cbAgreement.setOnCheckedChangeListener(CheckedChangeListener(this, 2))

        // Each control gets its own click listener index: 0 login, 1 country code, 2 forgot
        // password, 4 get code, 5 WeChat, 6 email; the tabs use 7 and 8.
        btnLogin.setOnClickListener(MobileLoginClickListener(this, 0))

        tvCountryCode.setOnClickListener(MobileLoginClickListener(this, 1))

        findViewById<TextView>(R.id.mForgotPassword).setOnClickListener(MobileLoginClickListener(this, 2))

        tvGetCode.setOnClickListener(MobileLoginClickListener(this, 4))

        findViewById<LinearLayout>(R.id.mBtnWxLogin).setOnClickListener(MobileLoginClickListener(this, 5))

        findViewById<TextView>(R.id.mEmailLogin).setOnClickListener(MobileLoginClickListener(this, 6))

        // Both collectors run in lifecycleScope; each collects only while the screen is started.
        lifecycleScope.launch { MobileLoginLifecycleStarter(this@MobileLoginActivity).start() }
        lifecycleScope.launch { MobileLoginLifecycleCollector(this@MobileLoginActivity).start() }
    }

    /**
     * Password mode resets the field to masked input and moves the cursor to the end. Code mode
     * leaves the password inputType as it is. Both modes switch the visible field, the get-code
     * button and the tab indicators, then recheck the login button.
     */
    private fun setMode(passwordMode: Boolean) {
        isPasswordMode = passwordMode
        if (passwordMode) {
            etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            etPassword.setSelection(etPassword.text.length)
            etPassword.visibility = View.VISIBLE
            etCode.visibility = View.GONE
            tvGetCode.visibility = View.GONE
            passwordIndicator.alpha = 1f
            codeIndicator.alpha = 0f
        } else {
            etPassword.visibility = View.GONE
            etCode.visibility = View.VISIBLE
            tvGetCode.visibility = View.VISIBLE
            passwordIndicator.alpha = 0f
            codeIndicator.alpha = 1f
        }
        updateLoginButtonState()
    }

    /**
     * The phone is trimmed before validation; the password and code are not. For example, a valid
     * phone in password mode with password "a" and the agreement unchecked gives false && … and
     * the button stays disabled.
     */
    fun updateLoginButtonState() {
        val validPhone = AuthInputValidator.isValidPhone(etPhone.text.toString().trim())
        val validInput = if (isPasswordMode) {
            // Any password of one or more characters passes here, including one made only of
            // spaces.
            etPassword.text.toString().isNotEmpty()
        } else {
            AuthInputValidator.isValidCode(etCode.text.toString())
        }
        val enabled = validPhone && validInput && cbAgreement.isChecked
        setLoginButtonEnabled(enabled)
    }

    /**
     * The enabled flag, background and text color are set together so the button's look matches
     * its state.
     */
    fun setLoginButtonEnabled(enabled: Boolean) {
        btnLogin.isEnabled = enabled
        btnLogin.setBackgroundResource(
            if (enabled) R.drawable.a_novuto_auth_button_filled else R.drawable.a_novuto_auth_button_disabled
        )
        btnLogin.setTextColor(
            if (enabled) {
                getColor(R.color.mcolor_btn_content)
            } else {
                getColor(R.color.mcolor_btn_content_disabled)
            }
        )
    }

    /**
     * Both branches clear the input's own background, so only the container drawable shows the
     * field border; focus picks the focused or the normal drawable.
     */
    private fun setFieldFocus(input: EditText?, layout: View?, hasFocus: Boolean) {
        if (hasFocus) {
            layout?.setBackgroundResource(R.drawable.a_novuto_auth_input_focused)
            input?.background = null
        } else {
            layout?.setBackgroundResource(R.drawable.a_novuto_auth_input)
            input?.background = null
        }
    }
    private fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * The key under which the last phone number is read from the activity preferences.
         */
        private const val KEY_LAST_PHONE = "saved_phone"

        @JvmStatic
        fun clearAndHide(view: TextView) {
            view.text = ""
            view.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The Hilt-generated base class clears its SavedStateHandleHolder
    }
}
