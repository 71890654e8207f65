package com.valvivio.novuto

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import app.login.AuthFieldFocusListener
import app.login.RegisterActivityClickListener
import app.login.RegisterActivityLaunchJob
import app.login.RegisterActivityLifecycleJob
import app.login.RegisterCheckedListener
import app.ui.util.ComposeViewUtils
import auth.AuthLoadingMask
import auth.applySystemBarInsets
import auth.login.AuthSessionNavigator
import auth.login.AuthViewModel
import auth.login.WechatLoginManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import validation.AuthInputValidator

/**
 * 手机号注册页：手机号 + 短信验证码注册，或微信登录；可转去邮箱注册。
 *
 * The clicks go to [RegisterActivityClickListener], the view-model flows to
 * app.login.RegisterStateCollector2 (started through [RegisterActivityLifecycleJob] and
 * [RegisterActivityLaunchJob]).
 */
@AndroidEntryPoint
class RegisterActivity : Hilt_RegisterActivity() {

    val registerViewModel: AuthViewModel by viewModels()

    @Inject
    lateinit var authPostLoginNavigator: AuthSessionNavigator

    @Inject
    lateinit var wechatAuthManager: WechatLoginManager

    lateinit var etPhone: EditText
    lateinit var etCode: EditText
    lateinit var tvGetCode: TextView
    lateinit var tvPhoneError: TextView
    lateinit var tvCodeError: TextView
    lateinit var btnRegister: Button
    lateinit var cbAge: CheckBox
    lateinit var cbAgreement: CheckBox
    lateinit var authLoadingMask: AuthLoadingMask

    /** Set once navigation after a WeChat login has started, so it starts only once. */
    var pendingChange = false

    /** Every id looked up here is in this screen's layout, so a lookup never returns null. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_register)
        applySystemBarInsets()

        authLoadingMask = AuthLoadingMask(findViewById(R.id.auth_top_overlay))
        authLoadingMask.attach(this)
        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        tvGetCode = findViewById(R.id.tv_get_code)
        tvPhoneError = findViewById(R.id.tv_phone_error)
        tvCodeError = findViewById(R.id.tv_code_error)
        btnRegister = findViewById(R.id.btn_register)
        cbAge = findViewById(R.id.cb_age)
        cbAgreement = findViewById(R.id.cb_agreement)
        ComposeViewUtils.styleHint(etPhone)
        ComposeViewUtils.styleHint(etCode)
        ComposeViewUtils.setAgreementText(findViewById(R.id.tv_agreement_text), cbAgreement)
        ComposeViewUtils.postToParent(cbAge)

        // Nothing is valid yet, so the button starts disabled.
        setRegisterEnabled(false)

        findViewById<TextView>(R.id.tv_age_text).setOnClickListener(RegisterActivityClickListener(this, 0))
        tvGetCode.setOnClickListener(RegisterActivityClickListener(this, 1))
        btnRegister.setOnClickListener(RegisterActivityClickListener(this, 2))
        findViewById<TextView>(R.id.tv_email_register).setOnClickListener(RegisterActivityClickListener(this, 3))
        findViewById<LinearLayout>(R.id.ll_wechat).setOnClickListener(RegisterActivityClickListener(this, 4))
        findViewById<View>(R.id.btn_back_top).setOnClickListener { finish() }

        etPhone.setOnFocusChangeListener(AuthFieldFocusListener(this, 0))
        etCode.setOnFocusChangeListener(AuthFieldFocusListener(this, 1))
        // Editing a field hides its error and re-checks the form.
        etPhone.doAfterTextChanged {
            clearAndHide(tvPhoneError)
            validateInput()
        }
        etCode.doAfterTextChanged {
            clearAndHide(tvCodeError)
            validateInput()
        }
        cbAge.setOnCheckedChangeListener(RegisterCheckedListener(this, 0))
        cbAgreement.setOnCheckedChangeListener(RegisterCheckedListener(this, 1))

        lifecycleScope.launch { RegisterActivityLifecycleJob(this@RegisterActivity) }
        lifecycleScope.launch { RegisterActivityLaunchJob(this@RegisterActivity) }
    }

    /**
     * Age is checked before the agreement, so only the first unticked box gets a toast.
     */
    fun validateChecks(): Boolean {
        if (!cbAge.isChecked) {
            Toast.makeText(this, getString(R.string.checkbox_must_be_checked), Toast.LENGTH_SHORT).show()
            return false
        }
        if (!cbAgreement.isChecked) {
            Toast.makeText(this, getString(R.string.checkbox_register_agree), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * The button is enabled for a valid phone and code with both boxes ticked. The phone is
     * trimmed, the code is not.
     */
    fun validateInput() {
        val phoneValid = AuthInputValidator.isValidPhone(etPhone.text.toString().trim())
        val codeValid = AuthInputValidator.isValidCode(etCode.text.toString())
        setRegisterEnabled(phoneValid && codeValid && cbAge.isChecked && cbAgreement.isChecked)
    }

    /** Gives the button back its form-based state after a failed or refused registration. */
    fun resetRegisterButton() = validateInput()

    /** Enabled state, background and text colour always change together. */
    fun setRegisterEnabled(enabled: Boolean) {
        btnRegister.isEnabled = enabled
        btnRegister.setBackgroundResource(if (enabled) R.drawable.shape_btn_bg else R.drawable.shape_btn_bg_gray)
        btnRegister.setTextColor(if (enabled) getColor(R.color.color_green_btn) else getColor(R.color.color_gray_text))
    }

    companion object {
        @JvmStatic
        fun clearAndHide(view: TextView) {
            view.text = ""
            view.visibility = View.GONE
        }
    }
}
