/*
 * A failed search outcome carrying a message, printed as Failure(message=...).
 */
package app.map

data class FailureResult(val message: String) : DisconnectAction() {
    override fun toString(): String = "Failure(message=$message)"
}
