/*
 * Email registration state that carries a failure message for display.
 */
package auth.login

data class Error(val message: String) : EmailRegisterState()
