package app.ride2

import java.util.concurrent.CancellationException
import app.ride4.RideStatsLocationResult
import kotlinx.coroutines.sync.withLock

private class ReconnectLoop(
    private val device: RideSessionManager,
) {
    suspend fun run() {
        for (request in device.queue) {
            try {
                device.beforeSubmit()
                val result = device.mutex.withLock {
                    // A request is only submitted while its epoch and ride state are still current.
                    if (request.transitionEpoch == device.epoch.get() &&
                        request.state == device.controller.rideState.value
                    ) {
                        val submitted = device.controller.submitNext(request.location, request.state)
                        RideStatsLocationResult(submitted.accepted, submitted.state == RideState.PAUSED)
                    } else {
                        RideStatsLocationResult(false, device.isPaused())
                    }
                }
                request.completion.complete(result)
            } catch (e: CancellationException) {
                request.completion.cancel(e)
                throw e
            } catch (e: Exception) {
                request.completion.complete(RideStatsLocationResult(false, device.isPaused()))
            }
        }
    }
}
