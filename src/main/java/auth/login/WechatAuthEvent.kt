package auth.login

/**
 * [WechatLoginManager] 推送的微信授权结果。
 */
sealed interface WechatAuthEvent

/** 已发起授权请求，等待微信回调。 */
data object WechatAuthIdle : WechatAuthEvent

/** 没有待处理的授权结果（初始值，或结果已被消费）。 */
data object WechatAuthCancel : WechatAuthEvent
