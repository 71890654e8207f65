/*
 * Requests an SMS code for the phone through the view model's repository. On success it replaces
 * any running countdown with a new 60-second one in viewModelScope. On failure it publishes the
 * error message to errorState. Either way it clears loadingState afterwards.
 */
package auth.login

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import result.AppResult

class SendSmsCodeSuspend(
    private val viewModel: SmsLoginViewModel,
    private val phone: String
) {

    suspend operator fun invoke() {

        when (val result = viewModel.repository.sendSmsCode(phone)) {

            is AppResult.Success -> {

                // Cancelling the previous job first ensures a resend restarts the countdown at 60
                // instead of running two countdowns at once.
                viewModel.timerJob?.cancel()
                viewModel.timerJob =
                    viewModel.viewModelScope.launch {
                        SmsCountdownSuspend(viewModel).invoke()
                    }
            }

            is AppResult.Failure ->
                viewModel.errorState.value =
                    result.error.message
        }

        // Runs after both branches, so the loading flag is always cleared once the repository
        // returns.
        viewModel.loadingState.value = false
    }
}
