/*
 * States of the email code screen, as payload-free data objects.
 */
package auth.login

/**
 * 邮箱验证码页（[EmailRegisterViewModel]）的验证状态。
 */
sealed class EmailRegisterState

data object EmailRegisterIdle : EmailRegisterState()

/** 验证码校验（邮箱登录）进行中。 */
data object EmailVerifyLoading : EmailRegisterState()
