/*
 * WeChat auth success with its code; toString prints Success(code=…).
 */
package auth.login

data class WechatAuthSuccess(val code: String) : WechatAuthEvent {
    override fun toString(): String = "Success(code=$code)"
}
