package auth.login

/**
 * 邮箱登录页（[EmailLoginViewModel]）的登录状态。
 */
sealed class AuthUiState

/** 空闲，等待用户操作。 */
data object IdleAuthState : AuthUiState()

/** 微信授权码换取会话进行中。 */
data object LoadingAuthState : AuthUiState()

/** 邮箱密码或验证码登录进行中。 */
data object PendingState : AuthUiState()
