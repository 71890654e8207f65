package auth.login

import h3.AppResultFailure
import h3.AppResultSuccess

/**
 * Every repository result ends in exactly one state: PasswordSetSucceeded or PasswordSetError with
 * the failure message.
 */
suspend fun PasswordSetViewModel.setPassword(password: String, confirmPassword: String) {
    when (val result = accountRepository.setPassword(password, confirmPassword)) {
        is AppResultSuccess -> {
            _state.k(null, PasswordSetSucceeded)
        }
        is AppResultFailure -> {
            _state.k(null, PasswordSetError(result.error.message()))
        }
    }
}
