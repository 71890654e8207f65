/*
 * Email registration state that carries the session returned by a successful login.
 */
package auth.login

import com.valvivio.novuto.core.network.dto.AuthSessionDto

data class Success(val session: AuthSessionDto) : EmailRegisterState()
