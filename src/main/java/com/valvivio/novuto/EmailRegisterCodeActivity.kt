/*
 * Shows the code-entry step of email registration for one address, taken from the "email" intent
 * extra or else from the injected EmailRegisterDraft; with neither, the screen closes at once. The
 * confirm button is enabled only while the trimmed code passes AuthInputValidator.isValidCode. A
 * 60-second countdown in the view model's scope writes the remaining seconds to codeFlow, and
 * EmailRegisterCodeStateJob runs in lifecycleScope with this activity. Text, focus and click
 * handlers are app.login classes told apart by an integer.
 */
package com.valvivio.novuto

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.login.AuthFieldFocusListener
import app.login.CodeActivityClickListener
import app.login.EmailRegisterCodeStateJob
import app.login.EmailRegisterCodeTextWatcher
import auth.EmailRegisterDraft
import auth.applySystemBarInsets
import auth.login.AuthSessionNavigator
import auth.login.EmailRegisterViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.ui.util.ComposeViewUtils
import validation.AuthInputValidator

@AndroidEntryPoint
class EmailRegisterCodeActivity : Hilt_EmailRegisterCodeActivity() {
    lateinit var etCode: EditText
    lateinit var btnConfirm: Button
    private lateinit var tvEmailHint: TextView
    lateinit var tvResendCode: TextView
    lateinit var tvCodeError: TextView

    val viewModel: EmailRegisterViewModel by viewModels()
    lateinit var email: String

    @Inject
    lateinit var emailRegisterDraft: EmailRegisterDraft

    @Inject
    lateinit var authPostLoginNavigator: AuthSessionNavigator

    /**
     * Read once in onCreate: whether the terms were agreed to on the register screen. It goes to
     * navigateAfterLogin with the session.
     */
    var fromDraft = false

    /**
     * Submits nothing: it only re-evaluates the confirm button from the trimmed code, so " 123456
     * " is judged as "123456".
     */
    fun submitCode() {
        val code = etCode.text.toString().trim()
        setConfirmButtonState(AuthInputValidator.isValidCode(code))
    }

    fun setConfirmButtonState(enabled: Boolean) {
        btnConfirm.isEnabled = enabled
        btnConfirm.setBackgroundResource(if (enabled) R.drawable.shape_btn_bg else R.drawable.shape_btn_bg_disabled)
        btnConfirm.setTextColor(if (enabled) getColor(R.color.color_green_btn) else getColor(R.color.color_gray_text))
    }

    /** Every id looked up here is in this screen's layout, so a lookup never returns null. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_email_register_code)
        applySystemBarInsets()
        fromDraft = emailRegisterDraft.agreementChecked

        // A blank extra such as "" or "  " counts as missing, so the draft's email is tried next.
        val intentEmail = intent.getStringExtra("email")
            ?.takeUnless { it.isBlank() }

        // Fall back to the draft's email only when the intent carries none
        val resolvedEmail = intentEmail ?: emailRegisterDraft.email.takeUnless { it.isBlank() }

        // Returning here skips all view setup, listeners and the countdown, so nothing else of
        // this screen runs.
        if (resolvedEmail == null) {
            Toast.makeText(this, "参数错误：缺少邮箱", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        email = resolvedEmail

        etCode = findViewById(R.id.et_code)
        ComposeViewUtils.styleHint(etCode)
        btnConfirm = findViewById(R.id.btn_confirm)
        tvResendCode = findViewById(R.id.tv_resend_code)
        tvEmailHint = findViewById(R.id.tv_email_hint)
        tvCodeError = findViewById(R.id.tv_code_error)
        tvEmailHint.text = "验证码已发送至 $email"
        // Starts disabled because no text watcher has run yet.
        setConfirmButtonState(false)
        // Watcher 1 re-checks the confirm button, watcher 0 hides the code error.
        etCode.addTextChangedListener(EmailRegisterCodeTextWatcher(this, 1))
        etCode.addTextChangedListener(EmailRegisterCodeTextWatcher(this, 0))
        etCode.setOnFocusChangeListener(AuthFieldFocusListener(this, 2))
        // Index 0 handles confirm and 1 handles resend on the same listener class.
        btnConfirm.setOnClickListener(CodeActivityClickListener(this, 0))
        tvResendCode.setOnClickListener(CodeActivityClickListener(this, 1))
        // The code was just sent: asking again waits for the countdown, unless one already runs or
        // the screen is only recreated.
        if (savedInstanceState == null && viewModel.job?.isActive != true) {
            viewModel.job = viewModel.viewModelScope.launch {
                // Writes 60, waits one second, and so on down to 1, then writes 0 after about 60
                // seconds, so 0 is the final value. The job is kept in the view model, so the
                // isActive check above sees a countdown still running after recreation.
                for (sec in 60 downTo 1) {
                    viewModel.codeFlow.value = sec
                    delay(1000L)
                }
                viewModel.codeFlow.value = 0
            }
        }

        lifecycleScope.launch { EmailRegisterCodeStateJob(this@EmailRegisterCodeActivity) }
    }

    companion object {
        @JvmStatic
        fun submitCode(activity: EmailRegisterCodeActivity) = activity.submitCode()
    }
}
