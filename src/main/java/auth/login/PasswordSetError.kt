/*
 * Password-set failure carrying a message; toString prints Error(message=…).
 */
package auth.login

data class PasswordSetError(val message: String) : PasswordSetResult() {
    override fun toString(): String = "Error(message=$message)"
}
