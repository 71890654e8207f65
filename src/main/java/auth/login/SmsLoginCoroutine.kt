/*
 * Logs in with phone number and SMS code. Sets LoginSuccessState with the session, or
 * LoginErrorState with the error message.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

/**
 * 短信验证码登录协程
 */
internal suspend fun LoginViewModel2.smsLoginCoroutine(phone: String, code: String, keepLogin: Boolean) {
    // The code is sent as entered. keepLogin is forwarded to the repository unchanged.
    when (val result = authRepository.smsLogin(phone, code, keepLogin)) {
        is AppResultSuccess -> authState.value = LoginSuccessState(result.data)
        is AppResultFailure -> authState.value = LoginErrorState(result.error.message)
    }
}
