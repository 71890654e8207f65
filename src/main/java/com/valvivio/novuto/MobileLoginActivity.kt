package com.valvivio.novuto

import android.graphics.drawable.GradientDrawable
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
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import auth.login.AuthSessionNavigator
import auth.login.LoginViewModel2
import auth.login.WechatLoginManager
import com.amap.api.col._3nsl.H0_2
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import ui.ListFactory
import app.ui.util.ComposeViewUtils
import validation.AuthInputValidator

@AndroidEntryPoint
class MobileLoginActivity : ComponentActivity() {

    private val viewModel: LoginViewModel2 by viewModels()

    @Inject
    lateinit var navigator: AuthSessionNavigator

    @Inject
    lateinit var wechatLoginManager: WechatLoginManager

    /**
     * Activity.getPreferences stores to a file named after this activity class, so renaming the
     * class loses the saved phone. It is lazy because the context is not ready until onCreate.
     */
    private val prefs by lazy { getPreferences(MODE_PRIVATE) }

    private lateinit var etPhone: EditText
    private lateinit var etPassword: EditText
    private lateinit var etCode: EditText
    private lateinit var passwordIndicator: View
    private lateinit var codeIndicator: View
    private lateinit var ivEye: ImageView
    private lateinit var btnLogin: Button
    private lateinit var cbAgreement: CheckBox
    /**
     * setMode is not called in onCreate, so the layout must start with password-mode visibility to
     * match this default.
     */
    private var isPasswordMode = true
    private var edgeToEdgeHelper: H0_2? = null
    private lateinit var tabPassword: LinearLayout
    private lateinit var tabCode: LinearLayout
    private lateinit var tvCountryCode: TextView
    private lateinit var tvGetCode: TextView
    private lateinit var termsView: TextView
    private lateinit var serviceLinkView: TextView
    private lateinit var registerView: TextView
    private lateinit var headerLayout: LinearLayout
    private lateinit var footerLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ListFactory.setupBeforeContent(this)
        setContentView(R.layout.novo_fragment_login_refactored)
        ListFactory.setupAfterContent(this)

        val rootView = findViewById<View>(R.id.mLoginRoot)
        edgeToEdgeHelper = H0_2(rootView).also { it.c(this) }
        // Vertical gradient behind the whole screen
        val contentRoot: View? = findViewById(android.R.id.content)
        if (contentRoot != null) {
            val gradient = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF5BA0FF.toInt(), 0xFFB8D8FF.toInt(), 0xFFEEF2F3.toInt())
            )
            gradient.gradientType = GradientDrawable.LINEAR_GRADIENT
            gradient.shape = GradientDrawable.RECTANGLE
            // The gradient sits on android.R.id.content behind the inflated layout, so it shows
            // only where that layout is transparent.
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
            etPhone.setText(it)
            etPhone.setSelection(it.length)
        }
        cbAgreement.isChecked = false

        // This sets the initial button state before any watcher exists. A prefilled phone alone
        // leaves the button disabled.
        updateLoginButtonState()

        ivEye.setOnClickListener {
            // The password counts as visible only when inputType is exactly TYPE_CLASS_TEXT. Any
            // other value, including the layout's initial one, switches it to plain text.
            val isVisible = etPassword.inputType == InputType.TYPE_CLASS_TEXT
            if (isVisible) {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                etPassword.inputType = InputType.TYPE_CLASS_TEXT
            }
            // Changing inputType can move the cursor, so put it back after the last character.
            etPassword.setSelection(etPassword.text.length)
        }

        tabPassword.setOnClickListener { setMode(true) }
        tabCode.setOnClickListener { setMode(false) }

        // One watcher is shared by all three fields, so a change in any of them re-checks the
        // whole form.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                updateLoginButtonState()
            }
        }
        etPhone.addTextChangedListener(watcher)
        etPassword.addTextChangedListener(watcher)
        etCode.addTextChangedListener(watcher)

        etPhone.setOnFocusChangeListener { _, hasFocus ->
            setFieldFocus(etPhone, findViewById(R.id.mPhoneInputContainer), hasFocus)
        }
        etPassword.setOnFocusChangeListener { _, hasFocus ->
            setFieldFocus(etPassword, findViewById(R.id.mPasswordInputContainer), hasFocus)
        }
        etCode.setOnFocusChangeListener { _, hasFocus ->
            setFieldFocus(etCode, findViewById(R.id.mCodeInputContainer), hasFocus)
        }

        // The hint uses the theme color while the field is focused or has text, otherwise the
        // divider color. A null container is skipped.
        fun updateFieldVisual(input: EditText, container: com.google.android.material.textfield.TextInputLayout?) {
            val hasText = input.text.orEmpty().isNotEmpty()
            val hasFocus = input.hasFocus()
            container?.background = null
            val color = if (hasFocus || hasText) {
                ContextCompat.getColor(this, R.color.mcolor_theme)
            } else {
                ContextCompat.getColor(this, R.color.mcolor_divider)
            }
            container?.defaultHintTextColor = android.content.res.ColorStateList.valueOf(color)
        }

        fun updateStrokeForCurrentFields() {
            updateFieldVisual(etPhone, findViewById(R.id.mPhoneInputContainer))
            updateFieldVisual(etPassword, findViewById(R.id.mPasswordInputContainer))
            updateFieldVisual(etCode, findViewById(R.id.mCodeInputContainer))
        }

        // These run only on text changes, so the hint color is refreshed on typing, not on focus
        // changes alone.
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

        cbAgreement.setOnCheckedChangeListener { _, _ -> updateLoginButtonState() }

        btnLogin.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            // The password is sent as typed, spaces included.
            val password = etPassword.text.toString()
            // The trimmed phone is saved on every tap, before the login result is known, so a
            // failed attempt still prefills next time.
            prefs.edit().putString(KEY_LAST_PHONE, phone).apply()

            if (isPasswordMode) {
                viewModel.loginWithPassword(phone, password)
            } else {
                viewModel.loginWithCode(phone, etCode.text.toString())
            }
        }

        tvCountryCode.setOnClickListener {
        }

        findViewById<TextView>(R.id.mForgotPassword).setOnClickListener {
            viewModel.loginWithPassword(etPhone.text.toString(), etPassword.text.toString())
        }

        // The typed phone is sent without checking it against AuthInputValidator.
        tvGetCode.setOnClickListener {
            val p = etPhone.text.toString().trim()
            viewModel.requestCode(p)
        }

        findViewById<LinearLayout>(R.id.mBtnWxLogin).setOnClickListener {
            viewModel.wechatLogin()
        }

        findViewById<LinearLayout>(R.id.mBtnOnekeyLogin).setOnClickListener {
            viewModel.oneClickLogin()
        }

        // Collection stops below STARTED and restarts on start, so the button is not updated while
        // the screen is stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    val isLoading = state.isLoading

                    // This is a second writer of isEnabled besides updateLoginButtonState, and
                    // whichever runs last wins. It does not touch the background or text color.
                    btnLogin.isEnabled = !isLoading && state.isFormValid
                    btnLogin.text = if (isLoading) getString(R.string.mine_device_binding_processing) else getString(R.string.login)
                }
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    handleEvent(event)
                }
            }
        }
    }

    private fun clearAndHide(view: TextView) {
        view.text = ""
        view.visibility = View.GONE
    }

    /**
     * Entering password mode always re-masks the password. Code text is kept across switches.
     * Validation is re-run because the rule differs per mode.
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

    private fun handleEvent(event: LoginEvent) {
        when (event) {
            is LoginEvent.RequestCodeSuccess  -> {
                showMessage(getString(R.string.code_sent))
            }
            // All three success events lead to the same navigator call.
            LoginEvent.LoginSuccess           -> navigator.onLoginSuccess()
            is LoginEvent.VerificationFailed  -> navigator.onVerificationFailed(event.phone)
            is LoginEvent.WechatLoginSuccess     -> navigator.onLoginSuccess()
            is LoginEvent.WechatLoginPrompt      -> showMessage(event.message)
                is LoginEvent.WechatLoginFailure     -> showMessage(event.message)
            is LoginEvent.OneClickLoginSuccess   -> navigator.onLoginSuccess()
            is LoginEvent.OneClickLoginFailure   -> showMessage(event.message)
                is LoginEvent.ResetPasswordMessage   -> showMessage(event.message)
            is LoginEvent.Toast               -> showMessage(event.message)
        }
    }

    /**
     * The form is enabled only for a valid trimmed phone and the agreement checked. In password
     * mode any non-empty password counts; in code mode the code must pass isValidCode.
     */
    private fun updateLoginButtonState() {
        val validPhone = AuthInputValidator.isValidPhone(etPhone.text.toString().trim())
        val validInput = if (isPasswordMode) {
            etPassword.text.toString().isNotEmpty()
        } else {
            AuthInputValidator.isValidCode(etCode.text.toString())
        }
        val enabled = validPhone && validInput && cbAgreement.isChecked
        setLoginButtonEnabled(enabled)
    }

    /**
     * Background and text color follow the same flag as isEnabled.
     */
    private fun setLoginButtonEnabled(enabled: Boolean) {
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
     * The input background is cleared in both states, so only the container drawable draws the
     * border.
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
         * Changing this key orphans phones already stored under it.
         */
        private const val KEY_LAST_PHONE = "saved_phone"
    }

    override fun onDestroy() {
        super.onDestroy()
        // The Hilt-generated base class clears its SavedStateHandleHolder
    }
}
