/*
 * States of the reset password screen; Idle is nested, the others top-level.
 */
package auth.login

/**
 * 找回密码页（[SmsLoginViewModel]）的重置状态。
 */
sealed class ResetPasswordState {
    data object Idle : ResetPasswordState()
}

/** 重置请求进行中。 */
data object LoadingSmsState : ResetPasswordState()

/** 密码已重置。 */
data object ResetPasswordSuccess : ResetPasswordState()
