package auth.login

import h3.AppResultFailure
import h3.AppResultSuccess

suspend fun SmsLoginViewModel.resetPassword(
    email: String,
    code: String,
    newPassword: String,
    confirmPassword: String,
    token: String,
) {
    when (val result = repository.resetPassword(email, code, newPassword, confirmPassword, token)) {
        is AppResultSuccess -> {
            smsState.k(null, FailedSmsState)
        }
        is AppResultFailure -> {
            // The failure message is shown as a ResetPasswordError.
            smsState.k(null, ResetPasswordError(result.error.message()))
        }
    }
}
