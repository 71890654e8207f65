package com.valvivio.novuto

import android.os.Bundle
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import auth.login.SmsLoginViewModel
import base.ActivityCallbackHolder
import dagger.hilt.android.AndroidEntryPoint
import display.ListFactory
import kotlinx.coroutines.launch

/**
 * One screen serves both phone and email password reset.
 */
@AndroidEntryPoint
class ForgotPasswordActivity : ActivityCallbackHolder() {
    companion object {
    }

    private val viewModel: SmsLoginViewModel by viewModels()
    private var isEmailMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ListFactory.prepareWindow(this)
        setContentView(R.layout.activity_forgot_password)
        ListFactory.applyWindowInsets(this)

        // 判断是邮箱还是手机号
        isEmailMode = intent.getStringExtra("novuto.forgot.mode") == "email"

        val etAccount = findViewById<EditText>(R.id.et_account)
        val etCode = findViewById<EditText>(R.id.et_code)
        val etPassword = findViewById<EditText>(R.id.et_password)
        val etConfirmPassword = findViewById<EditText>(R.id.et_password_confirm)
        val tvSendCode = findViewById<TextView>(R.id.tv_send_code)
        val btnNext = findViewById<Button>(R.id.btn_confirm)

        // 修改提示文字
        if (isEmailMode) {
            etAccount.hint = "请输入邮箱"
            etAccount.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // Email mode removes all input filters, so there is no length cap. Phone mode caps
            // input at 11 characters.
            etAccount.filters = arrayOf()
        } else {
            etAccount.hint = "手机号"
            etAccount.inputType = android.text.InputType.TYPE_CLASS_PHONE
            etAccount.filters = arrayOf(
                InputFilter.LengthFilter(11),
            )
        }

        tvSendCode.setOnClickListener {
            // The account is trimmed here, while passwords below are passed raw, so surrounding
            // spaces count.
            viewModel.sendCode(etAccount.text.toString().trim(), isEmailMode)
        }

        btnNext.setOnClickListener {
            viewModel.resetPassword(
                etAccount.text.toString().trim(),
                etCode.text.toString().trim(),
                etPassword.text.toString(),
                etConfirmPassword.text.toString(),
                isEmailMode
            )
        }

        lifecycleScope.launch {
            // Next is disabled only while loading. Send-code is enabled only when the countdown is
            // exactly 0.
            viewModel.state.collect { state ->
                btnNext.isEnabled = !state.isLoading
                tvSendCode.isEnabled = state.countdown == 0
            }
        }
    }
}
