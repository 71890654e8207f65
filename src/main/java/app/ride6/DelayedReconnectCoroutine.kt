/*
 * Waits 1.2 seconds, then starts route navigation for the given preview and device name.
 */
package app.ride6

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun DelayedReconnectCoroutine(
    viewModel: RideViewModel,
    device: RouteRidePreview,
    deviceName: String,
    scope: CoroutineScope
) {
    delay(1_200L)
    viewModel.startRouteNavigation(device, deviceName)
}
