/*
 * Dispatches taps on the phone registration screen by kind: 0 toggles the age box, 1 sends an SMS
 * code, 2 submits an SMS registration and 3 opens email registration. Any other kind starts WeChat
 * login once the activity's checks pass. Paths that reach the view model first mark it busy on the
 * main thread, then launch in viewModelScope, so repeated taps during a request are dropped.
 */
package app.login

import android.content.Intent
import android.view.View
import android.widget.Toast
import auth.login.RegisterLoading
import auth.login.RegisterSubmitting
import com.valvivio.novuto.EmailRegisterActivity
import com.valvivio.novuto.R
import com.valvivio.novuto.RegisterActivity
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import validation.AuthInputValidator

class RegisterActivityClickListener(
    private val activity: RegisterActivity,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) = when (kind) {
        0 -> activity.cbAge.toggle()
        1 -> {
            val phone = activity.etPhone.text.toString().trim()
            if (!AuthInputValidator.isValidPhone(phone)) {
                Toast.makeText(activity, "请先输入正确的手机号", Toast.LENGTH_SHORT).show()
            } else {
                val viewModel = activity.registerViewModel
                val isSendingCode = viewModel.loading
                // Send only when no request is running and the countdown has finished
                if (!isSendingCode.value && viewModel.countdownSeconds.value <= 0) {
                    // Setting loading before the coroutine starts means a second tap arriving
                    // before the coroutine runs already fails the guard.
                    isSendingCode.value = true
                    viewModel.errorMessage.value = null
                    viewModel.viewModelScope.launch {
                        viewModel.sendSmsCode(phone)
                    }
                }
            }
            Unit
        }
        2 -> {
            val phone = activity.etPhone.text.toString().trim()
            if (!AuthInputValidator.isValidPhone(phone)) {
                Toast.makeText(activity, activity.getString(R.string.enter_the_correct_phone_number), Toast.LENGTH_SHORT).show()
            } else {
                // Unlike the phone number, the code is validated without trimming.
                val code = activity.etCode.text.toString()
                // Checks run in order (code, age box, agreement box), and only the first one that
                // fails shows a toast.
                if (!AuthInputValidator.isValidCode(code)) {
                    Toast.makeText(activity, activity.getString(R.string.verification_code_invalid), Toast.LENGTH_SHORT).show()
                } else if (!activity.cbAge.isChecked) {
                    Toast.makeText(activity, activity.getString(R.string.checkbox_must_be_checked), Toast.LENGTH_SHORT).show()
                } else if (!activity.cbAgreement.isChecked) {
                    Toast.makeText(activity, activity.getString(R.string.checkbox_register_agree), Toast.LENGTH_SHORT).show()
                } else {
                    // Register is disabled before the state check, so it stays off even when a
                    // submission already in progress turns this tap into a no-op.
                    activity.setRegisterEnabled(false)
                    val viewModel = activity.registerViewModel
                    // This is always true here, because the branch is reached only when
                    // cbAgreement is checked.
                    val agreementChecked = activity.cbAgreement.isChecked
                    val registerState = viewModel.uiState
                    // Both RegisterSubmitting and RegisterLoading count as busy, and the state is
                    // set to RegisterSubmitting before launch so a double tap submits once.
                    if (registerState.value !is RegisterSubmitting && registerState.value !is RegisterLoading) {
                        registerState.value = RegisterSubmitting
                        viewModel.viewModelScope.launch {
                            viewModel.registerWithSms(phone, code, agreementChecked)
                        }
                    }
                }
            }
            Unit
        }
        3 -> {
            activity.startActivity(Intent(activity, EmailRegisterActivity::class.java))
        }
        else -> {
            // WeChat login starts only when validateChecks returns true.
            if (activity.validateChecks()) {
                activity.wechatAuthManager.startLogin()
            }
            Unit
        }
    }
}
