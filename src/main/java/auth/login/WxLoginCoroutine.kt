/*
 * Exchanges a WeChat code for a session. Then it routes to phone binding, success, or an error
 * state on authState.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

/**
 * 微信登录协程
 *
 * 用微信 code 调后端换取登录会话
 * 后端可能要求绑定手机号（needPhoneBind），此时进入需绑定手机号状态
 */
internal suspend fun LoginViewModel2.wxLoginCoroutine(code: String, keepLogin: Boolean) {
    when (val result = authRepository.wxLogin(code, keepLogin)) {
        is AppResultSuccess -> {
            // needPhoneBind is compared with true, so a null or false flag both count as a
            // finished login.
            val session = result.data
            // 判断是否需要绑定手机号
            if (session.needPhoneBind == true) {
                // The session is kept in the state so the binding step can use it.
                authState.value = NeedPhoneBindState(session)
            } else {
                authState.value = LoginSuccessState(session)
            }
        }

        is AppResultFailure -> authState.value = LoginErrorState(result.error.message)
    }
}
