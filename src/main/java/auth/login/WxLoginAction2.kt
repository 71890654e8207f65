package auth.login

import h3.AppResultFailure
import h3.AppResultSuccess

/**
 * On success the state carries the session returned by the repository; on failure it carries the
 * error message.
 */
suspend fun LoginViewModel.wxLogin(code: String, rememberMe: Boolean) {
    when (val result = authRepository.wxLogin(code, rememberMe)) {
        is AppResultSuccess -> {
            _state.k(null, WechatLoginSuccess(result.data))
        }
        is AppResultFailure -> {
            _state.k(null, LoginError(result.error.message()))
        }
    }
}
