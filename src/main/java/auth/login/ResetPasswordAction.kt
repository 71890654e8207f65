/*
 * Resets a password by phone or email plus a code, then publishes ResetPasswordSuccess or the
 * failure message to smsState. It does not touch the loading or error flows.
 */
package auth.login

import result.AppResultFailure
import result.AppResultSuccess

suspend fun SmsLoginViewModel.resetPassword(
    phone: String?,
    email: String?,
    code: String,
    newPassword: String,
    confirmPassword: String,
) {
    when (val result = repository.resetPassword(phone, email, code, newPassword, confirmPassword)) {
        is AppResultSuccess -> {
            smsState.value = ResetPasswordSuccess
        }
        is AppResultFailure -> {
            smsState.value = ResetPasswordError(result.error.message)
        }
    }
}
