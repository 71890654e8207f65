package app.ride4

import app.ride.ui.RideDispatcher

/**
 * Слушатель сигнала паузы сессии заезда.
 */
internal suspend fun RideStatsHolder.collectPausedState() {
    // Does not return until pausedState completes or the calling coroutine is cancelled.
    rideSession.pausedState.collect(RideDispatcher(this@collectPausedState, 12))
}
