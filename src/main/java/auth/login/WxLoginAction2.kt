/*
 * Exchanges a WeChat auth code for a session and sets the login state to WechatLoginSuccess, or to
 * LoginError with the failure message.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

suspend fun LoginViewModel.wxLogin(code: String, rememberMe: Boolean) {
    when (val result = authRepository.wxLogin(code, rememberMe)) {
        is AppResultSuccess -> {
            _state.value = WechatLoginSuccess(result.data)
        }
        is AppResultFailure -> {
            _state.value = LoginError(result.error.message)
        }
    }
}
