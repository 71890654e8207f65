/*
 * Reset-password failure with a message; toString prints Error(message=…).
 */
package auth.login

data class ResetPasswordError(val message: String) : ResetPasswordState() {
    override fun toString(): String = "Error(message=$message)"
}
