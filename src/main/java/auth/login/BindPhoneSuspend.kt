/*
 * Binds a phone to the account with an SMS code through the view model's repository. It maps the
 * AppResult to SuccessBindState, or to BindErrorState carrying the failure message, and writes it
 * into bindState.
 */
package auth.login

import result.AppResult

class BindPhoneSuspend(
    private val viewModel: BindPhoneViewModel,
    private val phone: String,
    private val code: String
) {

    suspend operator fun invoke() {

        when (val result = viewModel.repository.bindPhone(phone, code)) {

            is AppResult.Success ->
                viewModel.bindState.value = SuccessBindState

            is AppResult.Failure ->
                viewModel.bindState.value = BindErrorState(result.error.message)
        }
    }
}
