/*
 * Error state for account screens holding a message; toString prints it as Error(message=...).
 */
package auth.login

data class AccountErrorState(
    val message: String,
) : AuthUiState() {
    override fun toString(): String = "Error(message=$message)"
}
