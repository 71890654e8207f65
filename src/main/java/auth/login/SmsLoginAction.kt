/*
 * Logs in with a phone number and SMS code, then turns the repository result into a uiState event.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

class SmsLoginAction(
    private val viewModel: AuthViewModel,
    private val phone: String,
    private val code: String,
    private val rememberMe: Boolean
) {
    suspend operator fun invoke() {
        when (val result = viewModel.authRepository.smsLogin(phone, code, rememberMe, false)) {
            is AppResultSuccess -> {
                val session = result.data
                // A session is persisted with the phone and reported as SuccessNewState only when
                // isNewUser is exactly true. False or null clears the session and reports
                // LoggedOutState.
                if (session.isNewUser == true) {
                    viewModel.authRepository.persistSession(session, phone)
                    viewModel.uiState.value = SuccessNewState(session)
                } else {
                    viewModel.authRepository.clearSession()
                    viewModel.uiState.value = LoggedOutState
                }
            }
            is AppResultFailure -> {
                viewModel.uiState.value = ErrorState(result.error.message)
            }
        }
    }
}
