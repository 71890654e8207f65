/*
 * Wraps a failure message as a navigation event whose equality, hash code and text all depend on
 * that message alone.
 */
package app.navigation

class NavFailure(val message: String) : NavEvent {

    override fun toString(): String {
        return "Failure(message=$message)"
    }

    override fun hashCode(): Int {
        return message.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NavFailure) return false

        if (message != other.message) return false

        return true
    }
}
