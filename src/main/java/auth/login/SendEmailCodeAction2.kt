/*
 * Requests an email code from the auth repository and sets the login state to EmailCodeSent, or to
 * LoginError with the failure message.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

suspend fun LoginViewModel.sendEmailCodeAction(email: String, code: String, purpose: String) {
    when (val result = authRepository.sendEmailCode(email, code, purpose)) {
        is AppResultSuccess -> {
            _state.value = EmailCodeSent
        }
        is AppResultFailure -> {
            _state.value = LoginError(result.error.message)
        }
    }
}
