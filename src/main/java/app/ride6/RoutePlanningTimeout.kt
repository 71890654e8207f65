/*
 * Waits up to 20 seconds for the route to be drawn, then publishes READY with the preview or
 * FAILED with a message, but only while this request is still the pending one.
 */
package app.ride6

import app.navigation.RouteRideRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout

internal suspend fun RideViewModel.routePlanningTimeout(request: RouteRideRequest) {
    val result = runCatching {
        withTimeout(20_000L) {
            awaitRideRouteAndDraw(request)
        }
    }
    result.onSuccess { preview ->
        if (pendingRouteRequest == request) {
            _uiState.update {
                it.copy(routeRide = RouteRideUiState(mode = GpsState.READY, preview = preview))
            }
            preview.drawOnMap(focus = false)
        }
    }.onFailure { throwable ->
        if (pendingRouteRequest != request) return@onFailure
        // Plain cancellation ends quietly. A timeout is also a CancellationException, so it is let
        // through here to be reported.
        if (throwable is CancellationException && throwable !is TimeoutCancellationException) return@onFailure
        val message = if (throwable is TimeoutCancellationException) {
            "骑行路线规划超时，请检查网络后重试"
        } else {
            throwable.message ?: "骑行路线规划失败"
        }
        _uiState.update {
            it.copy(routeRide = RouteRideUiState(mode = GpsState.FAILED, error = message))
        }
    }
}
