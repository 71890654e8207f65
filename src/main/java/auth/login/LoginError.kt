/*
 * Login failure state with a message; toString prints Error(message=…).
 */
package auth.login

data class LoginError(val message: String) : LoginState() {
    override fun toString(): String = "Error(message=$message)"
}
