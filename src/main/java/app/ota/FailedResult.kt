/*
 * DownloadStatus value carrying a reason text and an optional OtaFailureReason; equality and hash
 * use both fields, and a null recovery reason hashes as 0.
 */
package app.ota

class FailedResult(
    val reason: String,
    val recoveryReason: OtaFailureReason?
) : DownloadStatus {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is FailedResult) {
            return false
        }
        return reason == other.reason && recoveryReason == other.recoveryReason
    }

    override fun hashCode(): Int = reason.hashCode() * 31 + if (recoveryReason == null) 0 else recoveryReason.hashCode()

    override fun toString(): String = "Failed(reason=$reason, recoveryReason=$recoveryReason)"
}
