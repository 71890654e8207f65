/*
 * Error UI state. Equality and hashCode use only message, so two errors with the same text are
 * equal.
 */
package app.injection

class ErrorState(val message: String) : UiState() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorState) return false
        if (message != other.message) return false
        return true
    }

    override fun hashCode(): Int = message.hashCode()

    override fun toString(): String = "Error(message=$message)"
}
