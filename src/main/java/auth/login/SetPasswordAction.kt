/*
 * Sets a password through the account repository and publishes PasswordSetSucceeded, or
 * PasswordSetError with the failure message.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

suspend fun PasswordSetViewModel.setPassword(password: String, confirmPassword: String) {
    when (val result = accountRepository.setPassword(password, confirmPassword)) {
        is AppResultSuccess -> {
            _state.value = PasswordSetSucceeded
        }
        is AppResultFailure -> {
            _state.value = PasswordSetError(result.error.message)
        }
    }
}
