package auth.login

import com.valvivio.novuto.core.network.dto.AuthSessionDto

/**
 * 登录成功状态（携带 session 信息）
 *
 * @property session 登录成功后的会话信息
 */
data class SuccessState(val session: AuthSessionDto) : AuthUiState() {
    /**
     * String form embeds session.toString(), so logs show whatever it prints.
     */
    override fun toString(): String = "Success(session=$session)"
}
