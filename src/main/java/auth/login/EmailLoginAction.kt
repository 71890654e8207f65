/*
 * Logs in with email and password through the repository. On success it clears the shared draft
 * and publishes Success with the session; on failure it publishes Error with the failure message.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

class EmailLoginAction(
    private val viewModel: EmailRegisterViewModel,
    private val email: String,
    private val password: String
) {
    suspend operator fun invoke() {
        // The draft's agreement checkbox is used as the remember-me flag.
        val rememberMe = viewModel.emailRegisterDraft.agreementChecked
        when (val result = viewModel.authRepository.emailLogin(email, password, rememberMe)) {
            is AppResultSuccess -> {
                // The draft is cleared only on success, so the user's input stays available for a
                // retry after a failure.
                viewModel.emailRegisterDraft.apply {
                    code = ""
                    this.email = ""
                    this.password = ""
                    this.agreementChecked = false
                }
                viewModel.stateFlow.value = Success(result.data)
            }
            is AppResultFailure -> {
                viewModel.stateFlow.value = Error(result.error.message)
            }
        }
    }
}
