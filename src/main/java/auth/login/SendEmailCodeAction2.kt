package auth.login

import h3.AppResultFailure
import h3.AppResultSuccess

/**
 * On success the state becomes EmailCodeSent, and resetState later returns it to LoginIdle.
 */
suspend fun LoginViewModel.sendEmailCodeAction(email: String, code: String, purpose: String) {
    when (val result = authRepository.sendEmailCode(email, code, purpose)) {
        is AppResultSuccess -> {
            _state.k(null, EmailCodeSent)
        }
        is AppResultFailure -> {
            _state.k(null, LoginError(result.error.message()))
        }
    }
}
