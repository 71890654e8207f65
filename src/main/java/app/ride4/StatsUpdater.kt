/*
 * Takes queued samples one at a time, sends each to rideSession with the pause flag captured when
 * it was queued, and folds the result into statsState. Accepted, unpaused results on an active
 * ride add speed, distance and calories. Any other result only goes through RideStats.copy with
 * the result's pause flag.
 */
package app.ride4

import app.ride5.SampleMath
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Отправляет точки из очереди в сессию заезда и обновляет статистику по результату.
 */
internal suspend fun RideStatsHolder.updateStats() {
    // The loop ends only when the channel is closed.
    for (queued in samples) {
        val result = try {
            onSample()
            rideSession.submitRequest(queued.sample, queued.wasPausedAtSubmission)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stops the worker instead of being counted as a
            // rejected sample.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a rejected result that carries the session's current pause
            // value.
            RideStatsLocationResult(false, rideSession.pausedState.value)
        }
        statsState.update { prev ->
            if (!result.isPaused && result.accepted && prev.isActive) {
                // результат принят — считаем
                val s = queued.sample
                // Multiplying by 3.6 turns metres per second into km/h, so a speed of 5 gives 18.
                val newSpeedKmh = (s.speed * 3.6).toFloat()
                // A speed of 0.5 or less adds no distance; a speed of 4 adds 4 m and 0.0012
                // calories.
                val newMeters = if (s.speed > 0.5) (s.speed * 1f).toFloat() else 0f
                RideStats(
                    SampleMath.displaySpeed(prev.speedKmh, newSpeedKmh),
                    prev.totalMeters + newMeters,
                    prev.elapsedMs,
                    prev.calories + newMeters * 0.0003f,
                    result.isPaused,
                    prev.isActive,
                )
            } else {
                RideStats.copy(prev, 0f, 0f, 0L, 0f, result.isPaused, false, 47)
            }
        }
    }
}
