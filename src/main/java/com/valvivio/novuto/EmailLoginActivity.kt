/*
 * Hosts the email login screen, with a password panel and a code panel that two tabs switch
 * between. onCreate binds each view to a lateinit field and computes the first login-button state.
 * It then attaches click, text, focus and checked listeners, each given this activity and an
 * integer code. updateLoginButton decides the button state from the email, the active mode's input
 * and the agreement box, and setLoginEnabled applies it. Two coroutines on the lifecycle scope
 * start EmailLoginLifecycleStarter and EmailLoginLifecycleCollector.
 */
package com.valvivio.novuto

import app.injection.CheckedChangeListener

import app.login.EmailLoginClickListener
import app.login.EmailLoginFocusListener
import app.login.EmailLoginLifecycleCollector
import app.login.EmailLoginLifecycleStarter
import app.login.EmailLoginTextWatcher

import auth.AuthLoadingMask
import auth.applySystemBarInsets
import auth.login.AuthSessionNavigator
import auth.login.EmailLoginViewModel
import auth.login.WechatLoginManager

import app.ui.util.ComposeViewUtils

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject
import kotlinx.coroutines.launch

import validation.AuthInputValidator

/**
 * 邮箱登录页承载入口。
 */
@AndroidEntryPoint
class EmailLoginActivity : Hilt_EmailLoginActivity() {

    companion object {
        /** 清空并隐藏提示文本。 */
        @JvmStatic
        fun clearAndHide(view: TextView) {
            view.text = ""
            view.visibility = View.GONE
        }
    }

    lateinit var emailInput: EditText
    lateinit var passwordInput: EditText
    lateinit var codeInput: EditText
    lateinit var loginButton: Button
    lateinit var getCodeText: TextView
    lateinit var goRegisterText: TextView
    lateinit var switchModeText: TextView
    lateinit var forgotPasswordText: TextView
    lateinit var eyeIcon: ImageView
    lateinit var cbAgreement: CheckBox
    lateinit var loginPanel: LinearLayout
    lateinit var codePanel: LinearLayout
    lateinit var passwordTab: LinearLayout
    lateinit var codeTab: LinearLayout
    lateinit var passwordTabIndicator: View
    lateinit var codeTabIndicator: View
    lateinit var tvEmailError: TextView
    lateinit var tvPasswordError: TextView
    lateinit var tvCodeError: TextView

    /**
     * Hilt fills both injected fields during super.onCreate, so they are usable only after that
     * call.
     */
    @Inject
    lateinit var authPostLoginNavigator: AuthSessionNavigator

    @Inject
    lateinit var wechatAuthManager: WechatLoginManager

    /**
     * Whether the password is shown as plain text; EmailLoginClickListener flips it.
     */
    var injectedFlag = false
    /**
     * Chooses which input updateLoginButton checks: true means the password field, false the code
     * field.
     */
    var passwordMode = true
    var agreementChecked = false
    var loginReady = false
    lateinit var authLoadingMask: AuthLoadingMask

    /**
     * The viewModels delegate builds this on first access and keeps it across configuration
     * changes.
     */
    val viewModel by viewModels<EmailLoginViewModel>()

    /** 根据邮箱、密码/验证码与协议勾选状态刷新登录按钮。 */
    fun updateLoginButton() {
        // Only the email is trimmed. The password counts as valid when it has at least one
        // character, and the code goes to AuthInputValidator untrimmed. Example: a valid email in
        // password mode with password "a" still leaves the button disabled while the agreement box
        // is unchecked.
        val email = emailInput.text.toString().trim()
        val emailValid = AuthInputValidator.isValidEmail(email)
        var enabled = false
        val inputValid: Boolean = if (passwordMode) {
            passwordInput.text.toString().length > 0
        } else {
            AuthInputValidator.isValidCode(codeInput.text.toString())
        }
        if (emailValid && inputValid) {
            if (cbAgreement.isChecked) {
                enabled = true
            }
        }
        setLoginEnabled(enabled)
    }

    /** 切换登录按钮的可用状态及其背景、文字颜色。 */
    fun setLoginEnabled(enabled: Boolean) {
        // The enabled state, background and text color change together, so the button never looks
        // usable while disabled.
        loginButton.isEnabled = enabled
        loginButton.setBackgroundResource(
            if (enabled) R.drawable.bg_login_button_enabled else R.drawable.bg_login_button_disabled
        )
        loginButton.setTextColor(
            if (enabled) getColor(R.color.login_text_enabled) else getColor(R.color.login_text_disabled)
        )
    }

    /** Every id looked up here is in this screen's layout, so a lookup never returns null. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_email_login)
        applySystemBarInsets()

        // The loading mask is built over the top overlay view and attached before any view field
        // is assigned.
        authLoadingMask = AuthLoadingMask(findViewById<View>(R.id.auth_top_overlay)).also {
            it.attach(this)
        }
        loginPanel = findViewById(R.id.ll_password_panel)
        codePanel = findViewById(R.id.ll_code_panel)
        emailInput = findViewById(R.id.edt_email)
        passwordInput = findViewById(R.id.edt_password)
        eyeIcon = findViewById(R.id.iv_eye)
        loginButton = findViewById(R.id.btn_email_login)
        cbAgreement = findViewById(R.id.cb_agreement)
        passwordTab = findViewById(R.id.ll_tab_password)
        codeTab = findViewById(R.id.ll_tab_code)
        passwordTabIndicator = findViewById(R.id.view_password_tab_indicator)
        codeTabIndicator = findViewById(R.id.view_code_tab_indicator)
        codeInput = findViewById(R.id.et_code)
        ComposeViewUtils.styleHint(emailInput)
        ComposeViewUtils.styleHint(passwordInput)
        ComposeViewUtils.styleHint(codeInput)
        getCodeText = findViewById(R.id.tv_get_code)
        goRegisterText = findViewById(R.id.tv_go_register)
        forgotPasswordText = findViewById(R.id.tv_forgot_password)
        switchModeText = findViewById(R.id.tv_switch_mode)
        tvEmailError = findViewById(R.id.tv_email_error)
        tvPasswordError = findViewById(R.id.tv_password_error)
        tvCodeError = findViewById(R.id.tv_code_error)

        val agreementTextView = findViewById<TextView>(R.id.tv_agreement)
        ComposeViewUtils.setAgreementText(agreementTextView, cbAgreement)

        // The box is reset and the button state computed before this screen's
        // CheckedChangeListener is attached, so the reset fires no callback from it. Every field
        // updateLoginButton reads is already assigned at this point, which is required because
        // reading an unassigned lateinit field throws.
        cbAgreement.isChecked = false
        updateLoginButton()

        eyeIcon.setOnClickListener(EmailLoginClickListener(this, 0))

        passwordTab.setOnClickListener(EmailLoginClickListener(this, 7))

        codeTab.setOnClickListener(EmailLoginClickListener(this, 8))

        // One watcher instance is shared by all three inputs. Each input also gets its own
        // watcher, with codes 0, 1 and 2, added after it.
        val inputWatcher = EmailLoginTextWatcher(this, 3)
        emailInput.addTextChangedListener(inputWatcher)
        passwordInput.addTextChangedListener(inputWatcher)
        codeInput.addTextChangedListener(inputWatcher)
        emailInput.setOnFocusChangeListener(EmailLoginFocusListener(this, 0))
        passwordInput.setOnFocusChangeListener(EmailLoginFocusListener(this, 1))
        codeInput.setOnFocusChangeListener(EmailLoginFocusListener(this, 2))
        emailInput.addTextChangedListener(EmailLoginTextWatcher(this, 0))
        passwordInput.addTextChangedListener(EmailLoginTextWatcher(this, 1))
        codeInput.addTextChangedListener(EmailLoginTextWatcher(this, 2))
        cbAgreement.setOnCheckedChangeListener(CheckedChangeListener(this, 1))

        loginButton.setOnClickListener(EmailLoginClickListener(this, 1))

        forgotPasswordText.setOnClickListener(EmailLoginClickListener(this, 2))

        getCodeText.setOnClickListener(EmailLoginClickListener(this, 3))

        goRegisterText.setOnClickListener(EmailLoginClickListener(this, 4))

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(EmailLoginClickListener(this, 5))

        findViewById<LinearLayout>(R.id.ll_wechat_login).setOnClickListener(EmailLoginClickListener(this, 6))

        // Both coroutines run on lifecycleScope and are cancelled when the activity is destroyed.
        lifecycleScope.launch { EmailLoginLifecycleStarter(this@EmailLoginActivity).start() }
        lifecycleScope.launch { EmailLoginLifecycleCollector(this@EmailLoginActivity).start() }

    }
}
