/*
 * Login failure state holding the message; toString prints Error(message=...).
 */
package auth.login

data class LoginErrorState(
    val message: String,
) : LoginUiState() {
    override fun toString(): String = "Error(message=$message)"
}
