/*
 * Requests an email verification code. On success it starts a 60-second countdown in the view
 * model's scope; on failure it stores the error message.
 */
package auth.login

import androidx.lifecycle.viewModelScope
import result.AppResultFailure
import result.AppResultSuccess
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SendEmailCodeAction(
    private val viewModel: EmailRegisterViewModel,
    private val email: String
) {
    suspend operator fun invoke() {
        val draft = viewModel.emailRegisterDraft
        // The target email is sent together with the draft's password and its confirmation.
        when (val result = viewModel.authRepository.sendEmailCode(email, draft.password, draft.confirmPassword)) {
            is AppResultSuccess -> {
                // Cancelling first means only one countdown writes codeFlow when the code is
                // resent.
                viewModel.job?.cancel()
                viewModel.job = viewModel.viewModelScope.launch {
                    // codeFlow takes the values 60, 59, … 1 one second apart, then 0, which marks
                    // the end of the resend wait.
                    for (sec in 60 downTo 1) {
                        viewModel.codeFlow.value = sec
                        delay(1000L)
                    }
                    viewModel.codeFlow.value = 0
                }
            }
            is AppResultFailure -> {
                viewModel.errorFlow.value = result.error.message
            }
        }
        // Runs after either result, so loading ends whether or not the request succeeded.
        viewModel.loadingFlow.value = false
    }
}
