/*
 * OtaCheckResult that carries only a reason text; two results are equal when their reasons are
 * equal, and the hash is the reason's hash.
 */
package app.ota

class UnavailableResult(val reason: String) : OtaCheckResult {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is UnavailableResult) {
            return false
        }
        return reason == other.reason
    }

    override fun hashCode(): Int = reason.hashCode()

    override fun toString(): String = "Unavailable(reason=$reason)"
}
