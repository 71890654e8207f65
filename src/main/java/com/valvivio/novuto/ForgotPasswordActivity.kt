/*
 * Runs password reset for either an email or a phone account: the mode is email only when the
 * "novuto.forgot.mode" extra equals "email", and any other or missing value means phone. onCreate
 * sets the account field's hint, input type and length filter for the mode. It hands the send-code
 * tap to ClickHandler and the next tap to FormClickListener, along with the views they read, and
 * runs ForgotPasswordSetup while the screen is started.
 */
package com.valvivio.novuto

import android.os.Bundle
import android.view.View
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.injection.ClickHandler
import app.injection.FormClickListener
import app.login.ForgotPasswordSetup
import auth.applySystemBarInsets
import auth.login.SmsLoginViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ForgotPasswordActivity : Hilt_ForgotPasswordActivity() {
    companion object {
    }

    val viewModel: SmsLoginViewModel by viewModels()
    /**
     * Set in onCreate from the intent extra.
     */
    var isEmailMode = false

    /** Every id looked up here is in this screen's layout, so a lookup never returns null. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_forgot_password)
        applySystemBarInsets()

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
            // An empty filter array removes any filters, so an email has no length cap.
            etAccount.filters = arrayOf()
        } else {
            etAccount.hint = "手机号"
            etAccount.inputType = android.text.InputType.TYPE_CLASS_PHONE
            // Phone mode caps input at 11 characters; typed or pasted text beyond that is cut off
            // at 11.
            etAccount.filters = arrayOf(
                InputFilter.LengthFilter(11),
            )
        }

        // The account is trimmed by both listeners, while passwords are passed raw, so
        // surrounding spaces count.
        tvSendCode.setOnClickListener(ClickHandler(2, etAccount, this))

        // The form listener gets all four fields and this activity, with the same index 2 as the
        // send-code handler.
        btnNext.setOnClickListener(FormClickListener(etAccount, etCode, etPassword, etConfirmPassword, this, 2))

        // repeatOnLifecycle suspends, so it runs inside launch; its block starts each time the
        // screen reaches STARTED, is cancelled when the screen falls below it, and restarts on the
        // next start.
        lifecycleScope.launch {
            // The reset state drives btnNext and the code countdown drives tvSendCode, while the
            // screen is started.
            repeatOnLifecycle(
                Lifecycle.State.STARTED,
                ForgotPasswordSetup(this@ForgotPasswordActivity, btnNext, tvSendCode, null) as suspend CoroutineScope.() -> Unit,
            )
        }
    }
}
