/*
 * State carrying the session returned by a successful login.
 */
package auth.login

import com.valvivio.novuto.core.network.dto.AuthSessionDto

/**
 * 登录成功状态
 *
 * @property session 登录成功后的会话信息
 */
data class SuccessNewState(val session: AuthSessionDto) : AuthEvent() {
    /**
     * Prints the session through its own toString.
     */
    override fun toString(): String = "SuccessNew(session=$session)"
}
