/*
 * Sends the WeChat code to the repository and publishes WechatSuccess or ErrorState to uiState.
 * Unlike SMS login, it persists no session itself.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

class WxLoginAction(
    private val viewModel: AuthViewModel,
    private val code: String,
    private val rememberMe: Boolean
) {
    suspend operator fun invoke() {
        when (val result = viewModel.authRepository.wxLogin(code, rememberMe)) {
            is AppResultSuccess -> {
                viewModel.uiState.value = WechatSuccess(result.data)
            }
            is AppResultFailure -> {
                viewModel.uiState.value = ErrorState(result.error.message)
            }
        }
    }
}
