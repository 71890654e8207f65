/*
 * WeChat login success holding the returned session; toString prints WechatSuccess(session=…).
 */
package auth.login

import com.valvivio.novuto.core.network.dto.AuthSessionDto

data class WechatLoginSuccess(val session: AuthSessionDto) : LoginState() {
    override fun toString(): String = "WechatSuccess(session=$session)"
}
