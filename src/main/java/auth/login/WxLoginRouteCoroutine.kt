/*
 * Exchanges a WeChat code for a session. It sets NeedPhoneBindState2, SuccessState, or
 * AccountErrorState.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

/**
 * 微信登录协程
 *
 * 后端要求绑定手机号（needPhoneBind）时进入需绑定手机号状态
 */
internal suspend fun EmailLoginViewModel.wxLoginRouteCoroutine(code: String, keepLogin: Boolean) {
    when (val result = authRepository.wxLogin(code, keepLogin)) {
        is AppResultSuccess -> {
            val session = result.data
            // Only an explicit true needs binding. A null needPhoneBind falls through to
            // SuccessState.
            if (session.needPhoneBind == true) {
                authState.value = NeedPhoneBindState2(session)
            } else {
                authState.value = SuccessState(session)
            }
        }

        is AppResultFailure -> authState.value = AccountErrorState(result.error.message)
    }
}
