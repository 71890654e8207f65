/*
 * Login state carrying a session that still needs a phone bound.
 */
package auth.login

import com.valvivio.novuto.core.network.dto.AuthSessionDto

data class NeedPhoneBindState(
    val session: AuthSessionDto,
) : LoginUiState() {
    override fun toString(): String = "NeedPhoneBind(session=$session)"
}
