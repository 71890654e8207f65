package auth.login

/**
 * 手机号登录页（[LoginViewModel2]）的登录状态。
 */
sealed class LoginUiState

/** 空闲，等待用户操作。 */
data object IdleState : LoginUiState()

/** 密码或验证码登录进行中。 */
data object LoadingState : LoginUiState()

/** 微信授权码换取会话进行中。 */
data object SendingState : LoginUiState()
