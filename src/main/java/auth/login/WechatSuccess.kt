/*
 * Auth event that carries the session returned by a successful WeChat login.
 */
package auth.login

import com.valvivio.novuto.core.network.dto.AuthSessionDto

data class WechatSuccess(val session: AuthSessionDto) : AuthEvent()
