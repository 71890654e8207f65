/*
 * States of the password setting screen.
 */
package auth.login

/**
 * 设置密码页（[PasswordSetViewModel]）的状态。
 */
sealed class PasswordSetResult

data object PasswordSetIdle : PasswordSetResult()

/** 设置请求进行中。 */
data object PasswordLoading : PasswordSetResult()

/**
 * Final state once the password is set.
 */
data object PasswordSetSucceeded : PasswordSetResult()
