/*
 * Performs a password login through the view model's authRepository, passing the identifier and
 * password. It publishes the outcome into the view model's authState: LoginSuccessState wraps the
 * returned session data, and LoginErrorState wraps the failure's message. No loading flag or other
 * view model state is touched, and the call suspends in the caller's coroutine.
 */
package auth.login

import result.AppResult

class PwdLoginSuspend(
    private val viewModel: LoginViewModel2,
    private val identifier: String,
    private val password: String,
    private val persistLogin: Boolean,
) {
    /**
     * Replaces authState with Success or Error only. persistLogin goes to the repository unchanged.
     */
    suspend operator fun invoke() {
        when (val result =
            viewModel.authRepository.pwdLogin(
                identifier,
                password,
                persistLogin,
            )
        ) {
            is AppResult.Success ->
                viewModel.authState.value =
                    LoginSuccessState(result.data)

            is AppResult.Failure ->
                viewModel.authState.value =
                    LoginErrorState(result.error.message)
        }
    }
}
