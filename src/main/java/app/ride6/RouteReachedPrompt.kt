/*
 * Waits 1.2 seconds, then starts navigation on the preview with a back-on-route prompt.
 */
package app.ride6

import kotlinx.coroutines.delay

internal suspend fun RideViewModel.scheduleRouteReachedPrompt(preview: RouteRidePreview) {
    delay(1_200L)
    startRouteNavigation(preview, "已回到线路，请按路线骑行")
}
