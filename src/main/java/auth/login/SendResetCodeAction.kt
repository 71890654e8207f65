/*
 * Sends a reset code by email. On success it restarts the countdown, and on failure it stores the
 * message in errorState.
 */
package auth.login

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import result.AppResultFailure
import result.AppResultSuccess

suspend fun SmsLoginViewModel.sendResetCode(email: String) {
    when (val result = repository.sendEmailCode(email)) {
        is AppResultSuccess -> {
            // Cancelling first keeps only one countdown running.
            timerJob?.cancel()
            timerJob = viewModelScope.launch {
                SmsCountdownSuspend(this@sendResetCode).invoke()
            }
        }
        is AppResultFailure -> {
            errorState.value = result.error.message
        }
    }
    // Runs after either branch, so loading always ends.
    loadingState.value = false
}
