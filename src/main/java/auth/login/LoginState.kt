/*
 * States of the email registration screen, covering code sending and WeChat login.
 */
package auth.login

/**
 * 邮箱注册页（[LoginViewModel]）的状态：发送邮箱验证码，或用微信登录。
 */
sealed class LoginState

/**
 * Neither sending nor loading.
 */
data object LoginIdle : LoginState()

/** 微信授权码换取会话进行中。 */
data object LoginLoading : LoginState()

/** 注册验证码发送中。 */
data object EmailCodeSending : LoginState()

/** 注册验证码已发出，可进入验证码页。 */
data object EmailCodeSent : LoginState()
