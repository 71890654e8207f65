/*
 * Logs in with account and password and turns the repository result into SuccessState or
 * AccountErrorState.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

/**
 * 账号密码登录协程
 */
internal suspend fun EmailLoginViewModel.pwdLoginCoroutine(
    account: String,
    password: String,
    keepLogin: Boolean,
) {
    // keepLogin is forwarded as is. On failure, only the error's message reaches the UI.
    when (val result = authRepository.pwdLogin(account, password, keepLogin)) {
        is AppResultSuccess -> authState.value = SuccessState(result.data)
        is AppResultFailure -> authState.value = AccountErrorState(result.error.message)
    }
}
