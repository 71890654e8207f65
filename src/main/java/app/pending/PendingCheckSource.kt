package app.pending

/**
 * A source that is checked for pending work (app.login.markPendingAndRefreshInternal hands back
 * the result of [check] unchanged). Nothing in the app implements it yet.
 */
interface PendingCheckSource {
    suspend fun check(): Boolean
}
