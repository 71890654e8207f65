/*
 * Flushes the active ride session's telemetry inside runCatching, so an exception is swallowed
 * instead of reaching the caller.
 */
package app.ride6

import kotlinx.coroutines.CoroutineScope

internal class RideSafeRunner(
    private val viewModel: RideViewModel,
    private val scope: CoroutineScope
) {
    suspend fun run() {
        runCatching {
            viewModel.activeRideSession.flushTelemetry()
        }
    }
}
