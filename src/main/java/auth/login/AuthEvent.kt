/*
 * States of the phone registration screen, each a payload-free data object.
 */
package auth.login

/**
 * 手机号注册页（[AuthViewModel]）的状态。
 */
sealed class AuthEvent

data object IdleState2 : AuthEvent()

/** 短信验证码注册提交中。 */
data object RegisterSubmitting : AuthEvent()

/** 微信授权码换取会话进行中。 */
data object RegisterLoading : AuthEvent()

/** 该手机号已注册，应改走登录。 */
data object LoggedOutState : AuthEvent()
