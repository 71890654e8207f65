/*
 * Login success state carrying the returned session; toString prints Success(session=...).
 */
package auth.login

import com.valvivio.novuto.core.network.dto.AuthSessionDto

data class LoginSuccessState(
    val session: AuthSessionDto,
) : LoginUiState() {
    override fun toString(): String = "Success(session=$session)"
}
