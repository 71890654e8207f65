package app.ride4

import kotlinx.coroutines.flow.update

/**
 * Слушатель сигнала паузы сессии заезда.
 */
internal suspend fun RideStatsHolder.collectPausedState() {
    // Does not return until pausedState completes or the calling coroutine is cancelled.
    rideSession.pausedState.collect { paused ->
        // Only the pause flag changes (mask 47 keeps speed, distance, time, calories and active).
        statsState.update { RideStats.copy(it, 0f, 0f, 0L, 0f, paused, false, 47) }
    }
}
