/*
 * Requests an SMS code for the phone. On success it starts a 60-second countdown in
 * countdownSeconds, on failure it sets errorMessage, and after either result it clears loading.
 */
package auth.login

import androidx.lifecycle.viewModelScope
import result.AppResultFailure
import result.AppResultSuccess
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SendSmsCodeAction(
    private val viewModel: AuthViewModel,
    private val phone: String
) {
    suspend operator fun invoke() {
        when (val result = viewModel.authRepository.sendSmsCode(phone)) {
            is AppResultSuccess -> {
                viewModel.countdownJob?.cancel()
                // Launched in viewModelScope, so invoke returns without waiting out the 60
                // seconds. The countdown stops when the view model is cleared, and onCleared also
                // cancels it.
                viewModel.countdownJob = viewModel.viewModelScope.launch {
                    for (sec in 60 downTo 1) {
                        viewModel.countdownSeconds.value = sec
                        delay(1000L)
                    }
                    viewModel.countdownSeconds.value = 0
                }
            }
            is AppResultFailure -> {
                viewModel.errorMessage.value = result.error.message
            }
        }
        viewModel.loading.value = false
    }
}
