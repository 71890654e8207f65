/*
 * Handles taps on the email code screen, with the kind given at construction choosing the action:
 * kind 0 checks the typed code and starts an email login, and any other kind resends the code.
 * Both paths set a busy flow on the view model before launching work in viewModelScope. That
 * ordering makes a second tap, made while a request is still pending, fail the guard and do
 * nothing.
 */
package app.login

import android.view.View
import android.widget.Toast
import auth.login.EmailLoginAction
import auth.login.EmailVerifyLoading
import auth.login.SendEmailCodeAction
import validation.AuthInputValidator
import com.valvivio.novuto.EmailRegisterCodeActivity
import com.valvivio.novuto.R
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class CodeActivityClickListener(
    private val activity: EmailRegisterCodeActivity,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View) = when (kind) {
        0 -> {
            // Surrounding whitespace is trimmed before validation, so stray spaces around the code
            // do not count against it.
            val code = activity.etCode.text.toString().trim()
            if (!AuthInputValidator.isValidCode(code)) {
                Toast.makeText(activity, activity.getString(R.string.verification_code_invalid), Toast.LENGTH_SHORT).show()
            } else {
                // The button is disabled before the loading check, so it stays off even when a
                // login that is already running turns this tap into a no-op.
                activity.setConfirmButtonState(false)
                val viewModel = activity.viewModel
                val email = activity.email
                val verifyState = viewModel.stateFlow
                // Setting EmailVerifyLoading on the main thread, before the coroutine starts, is
                // what keeps a quick double tap from starting two logins.
                if (verifyState.value !is EmailVerifyLoading) {
                    verifyState.value = EmailVerifyLoading
                    viewModel.viewModelScope.launch {
                        EmailLoginAction(viewModel, email, code).invoke()
                    }
                }
            }
            Unit
        }
        else -> {
            val viewModel = activity.viewModel
            // Resend only when no request is running and the countdown has finished
            if (!viewModel.loadingFlow.value && viewModel.codeFlow.value <= 0) {
                val email = viewModel.emailRegisterDraft.email
                // A blank draft email stops the resend and posts a message to errorFlow instead of
                // calling SendEmailCodeAction.
                if (email.isBlank()) {
                    viewModel.errorFlow.value = "邮箱信息丢失，请返回重试"
                } else {
                    // loadingFlow is raised and the old error cleared before launching, so the
                    // guard above rejects repeat taps at once.
                    viewModel.loadingFlow.value = true
                    viewModel.errorFlow.value = null
                    viewModel.viewModelScope.launch {
                        SendEmailCodeAction(viewModel, email).invoke()
                    }
                }
            }
            Unit
        }
    }
}
