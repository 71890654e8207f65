/*
 * State for a WeChat login whose session has needPhoneBind set to true. wxLoginRouteCoroutine sets
 * it.
 */
package auth.login

import com.valvivio.novuto.core.network.dto.AuthSessionDto

/**
 * 微信登录后需要绑定手机号状态
 *
 * @property session 登录返回的会话信息
 */
data class NeedPhoneBindState2(val session: AuthSessionDto) : AuthUiState() {
    override fun toString(): String = "NeedPhoneBind(session=$session)"
}
