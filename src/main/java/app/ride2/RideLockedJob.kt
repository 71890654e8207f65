/*
 * Under the manager's mutex, bumps the request counter and then toggles the ride: an ACTIVE ride
 * pauses, a PAUSED ride resumes, and any other state stays as it is.
 */
package app.ride2

import kotlinx.coroutines.sync.withLock

internal class RideLockedJob(
    private val controller: RideSessionManager3
) {
    suspend fun run() {
        try {
            controller.mutex.withLock {
                controller.requestCounter.incrementAndGet()
                val activeSession = controller.activeRideSession
                when (activeSession.rideActivityFlow.value) {
                    RideState2.ACTIVE -> activeSession.pauseRide()
                    RideState2.PAUSED -> activeSession.resumeRide()
                    else -> Unit
                }
            }
        } finally {
            // This runs even when the toggle throws, so the busy flag is cleared on every exit.
            controller.busy.set(false)
        }
    }
}
