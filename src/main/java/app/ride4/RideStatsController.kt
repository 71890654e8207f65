/*
 * Tracks the current navigation session id and tears down the stats UI. releaseToken and isCurrent
 * are synchronized on this controller and treat 0 as no session, so a stale or zero id can neither
 * match nor end a newer session. hide resets the sheet before it forces the overlay clear.
 * resetState writes a copy of the holder's stats value back to the holder.
 */
package app.ride4

class RideStatsController(
    private val bottomSheetController: SheetController,
    internal val holder: RideStatsHolder,
    internal val overlay: OverlayController,
) {

    /**
     * Volatile, so reads of the session state outside the synchronized methods see the latest
     * write.
     */
    @kotlin.jvm.Volatile
    internal var state: RideStatsNaviSessionState = RideStatsNaviSessionState(0L)

    @Synchronized
    fun releaseToken(sessionId: Long) {
        val current = state
        val currentSessionId = current.currentSessionId
        // Only the session that holds the token can release it. Releasing any other id, or 0, does
        // nothing.
        if (currentSessionId != 0L && currentSessionId == sessionId) {
            state = RideStatsNaviSessionState(0L)
        }
    }

    @Synchronized
    fun isCurrent(sessionId: Long): Boolean {
        val currentSessionId = state.currentSessionId
        return currentSessionId != 0L && currentSessionId == sessionId
    }

    fun hide() {
        bottomSheetController.reset()
        overlay.clearRootContainer(null)
    }

    fun resetState() {
        holder.statsState.value = RideStats.copy(holder.statsState.value, 0f, 0f, 0L, 0f, false, false, 31)
    }
}
