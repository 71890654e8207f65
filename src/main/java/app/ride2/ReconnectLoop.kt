/*
 * Handles queued location requests one at a time. Each request is submitted to the active ride
 * session under the shared mutex, and its reply is completed with a RideStatsLocationResult.
 */
package app.ride2

import java.util.concurrent.CancellationException
import app.ride4.RideStatsLocationResult
import kotlinx.coroutines.sync.withLock

internal class ReconnectLoop(
    private val device: RideSessionManager3,
) {
    suspend fun run() {
        for (request in device.commands) {
            request as RideSessionManager3.QueuedLocation
            try {
                device.pendingRequest()
                val result = device.mutex.withLock {
                    // A request is only submitted while its epoch and ride state are still current.
                    if (request.generation == device.requestCounter.get() &&
                        request.startState == device.activeRideSession.rideActivityFlow.value
                    ) {
                        val submitted = device.activeRideSession.onLocationSample(request.location, request.startState)
                        // The paused flag comes from the state the session returns, not from
                        // device.isPaused.
                        RideStatsLocationResult(submitted.accepted, submitted.state == RideState2.PAUSED)
                    } else {
                        // A stale request is rejected but still reports the current paused flag.
                        RideStatsLocationResult(false, device.isPaused)
                    }
                }
                request.reply.complete(result)
            } catch (e: CancellationException) {
                request.reply.cancel(e)
                throw e
            } catch (e: Exception) {
                request.reply.complete(RideStatsLocationResult(false, device.isPaused))
            }
        }
    }
}
