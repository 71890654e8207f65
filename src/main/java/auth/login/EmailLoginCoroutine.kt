/*
 * Logs in with email and password through the repository and maps the result to a UI state on
 * authState.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

// ========================================================================
// 邮箱登录
// ========================================================================

/**
 * 邮箱登录协程
 */
internal suspend fun EmailLoginViewModel.emailLoginCoroutine(
    email: String, password: String, rememberMe: Boolean,
) {
    // rememberMe is passed through unchanged. Success wraps the returned session in SuccessState.
    // Failure keeps only the error message, in AccountErrorState. The loading flag is not touched
    // here.
    when (val result = authRepository.emailLogin(email, password, rememberMe)) {
        is AppResultSuccess -> authState.value = SuccessState(result.data)
        is AppResultFailure -> authState.value = AccountErrorState(result.error.message)
    }
}
