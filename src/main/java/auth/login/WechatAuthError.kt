/*
 * WeChat auth failure with a message; toString prints Error(message=…).
 */
package auth.login

data class WechatAuthError(val message: String) : WechatAuthEvent {
    override fun toString(): String = "Error(message=$message)"
}
