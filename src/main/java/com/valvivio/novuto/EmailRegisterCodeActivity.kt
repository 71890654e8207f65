package com.valvivio.novuto

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import auth.AuthSessionStore
import auth.EmailRegisterDraft
import auth.login.EmailRegisterViewModel
import base.ActivityCallbackHolder
import dagger.hilt.android.AndroidEntryPoint
import display.ListFactory
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.ui.util.ComposeViewUtils
import validation.AuthInputValidator

/**
 * Second step of email registration. The email comes from the "email" extra, or from the draft
 * when the extra is missing or blank.
 */
@AndroidEntryPoint
class EmailRegisterCodeActivity : ActivityCallbackHolder() {
    private lateinit var etCode: EditText
    private lateinit var btnConfirm: Button
    private lateinit var tvEmailHint: TextView
    private lateinit var tvResendCode: TextView
    private lateinit var tvCountdown: TextView

    private val viewModel: EmailRegisterViewModel by viewModels()
    private lateinit var email: String

    @Inject
    lateinit var emailRegisterDraft: EmailRegisterDraft

    @Inject
    lateinit var authNavigator: AuthSessionStore

    /**
     * Read once in onCreate. It is passed on as "from_forgot" and cleared in the draft only on
     * success.
     */
    private var fromDraft = false

    /**
     * This only toggles the confirm button from the trimmed code's validity. Verification runs on
     * click, through the view model.
     */
    private fun submitCode() {
        val code = etCode.text.toString().trim()
        setConfirmButtonState(AuthInputValidator.isValidCode(code))
    }

    private fun setConfirmButtonState(enabled: Boolean) {
        btnConfirm.isEnabled = enabled
        btnConfirm.setBackgroundResource(if (enabled) R.drawable.shape_btn_bg else R.drawable.shape_btn_bg_disabled)
        btnConfirm.setTextColor(if (enabled) getColor(R.color.color_green_btn) else getColor(R.color.color_gray_text))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ListFactory.prepareWindow(this)
        setContentView(R.layout.activity_email_register_code)
        ListFactory.applyWindowInsets(this)
        fromDraft = emailRegisterDraft.fromDraft

        val intentEmail = intent.getStringExtra("email")
            ?.takeUnless { it.isBlank() }

        // Fall back to the draft's email only when the intent carries none
        val resolvedEmail = intentEmail ?: emailRegisterDraft.email.takeUnless { it.isBlank() }

        // With no email from either source, return before any view lookup. This leaves the
        // lateinit views unset, so nothing below may run.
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
        tvCountdown = findViewById(R.id.tv_countdown)
        tvEmailHint.text = "验证码已发送至 $email"
        setConfirmButtonState(false)
        etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                submitCode()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        etCode.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) submitCode()
        }
        // This second watcher clears the view model's error on every edit, separate from the
        // button check.
        etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                viewModel.clearEmailError()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        btnConfirm.setOnClickListener { viewModel.verifyCode() }
        tvResendCode.setOnClickListener { viewModel.resendCode() }
        // Start the countdown unless one is already running
        if (viewModel.job == null || !viewModel.job!!.isActive) {
            viewModel.job?.cancel(null)
            viewModel.job = viewModel.viewModelScope.launch { viewModel.runCountdown() }
        }

        lifecycleScope.launch {
            viewModel.state.collect { state ->
                setConfirmButtonState(state.isCodeValid)
                // A countdown of 0 hides the text. Resend stays enabled only when the countdown is
                // 0 and no request is loading.
                tvCountdown.text = if (state.countdown > 0) "${state.countdown}s后可重发" else ""
                tvResendCode.isEnabled = state.countdown == 0 && !state.isLoading
                // Loading overrides the validity-based state just set above.
                if (state.isLoading) {
                    btnConfirm.isEnabled = false
                } else if (state.isCodeValid) {
                    btnConfirm.isEnabled = true
                }
                // Each error is shown once, then cleared, so later emissions do not repeat the
                // toast.
                if (state.error != null) {
                    Toast.makeText(this@EmailRegisterCodeActivity, state.error, Toast.LENGTH_SHORT).show()
                    viewModel.clearEmailError()
                }
                // The draft's flag is stored in the session store and reset before navigating.
                // resetEmailSuccess runs after finish so a later emission does not open the next
                // screen twice.
                if (state.isSuccess && !state.isLoading) {
                    Toast.makeText(this@EmailRegisterCodeActivity, "邮箱验证通过", Toast.LENGTH_SHORT).show()
                    val intent = Intent(this@EmailRegisterCodeActivity, EmailRegisterInfoActivity::class.java)
                    intent.putExtra("email", email)
                    intent.putExtra("from_forgot", fromDraft)
                    authNavigator.setLastEmailLoginFromForgot(fromDraft)
                    emailRegisterDraft.fromDraft = false
                    startActivity(intent)
                    finish()
                    viewModel.resetEmailSuccess()
                }
            }
        }
    }
}
