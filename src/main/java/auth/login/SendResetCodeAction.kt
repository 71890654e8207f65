package auth.login

import androidx.lifecycle.viewModelScope
import h3.AppResultFailure
import h3.AppResultSuccess

suspend fun SmsLoginViewModel.sendResetCode(email: String) {
    when (val result = repository.sendEmailCode(email)) {
        is AppResultSuccess -> {
            // Any earlier timer job is handled before the field is overwritten, so its reference
            // is not lost.
            timerJob?.d(null)
            timerJob = q4.z_2.w(
                viewModelScope,
                null,
                null,
                SmsCountdownSuspend(this, null),
                3
            )
        }
        is AppResultFailure -> {
            // On failure no countdown starts and only the error message is published.
            errorState.j(result.error.message())
        }
    }
    // Runs after either outcome, so loading is cleared after both success and failure.
    loadingState.k(null, false)
}
