package app.session

/**
 * Told by the network layer when a session can no longer be refreshed.
 */
interface SessionExpiredNotifier {
    fun notifyExpired()
}
