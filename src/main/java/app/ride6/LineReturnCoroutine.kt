/*
 * Recalculates a route along the selected line to the request's end point, with no waypoints, and
 * on failure stores the error on the route ride state.
 */
package app.ride6

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import navigation.RouteSelection
import app.navigation.RouteRideRequest
import app.map.LatLngPoint

suspend fun LineReturnCoroutine(
    viewModel: RideViewModel,
    lineRequest: RouteRideRequest,
    value: RouteSelection,
    scope: CoroutineScope
) {
    val result = viewModel.embeddedRideNavigator.calculateRoute(value.line, LatLngPoint(lineRequest.endLat, lineRequest.endLng), emptyList())
    // Success leaves state untouched, and a null routeRide stays null, so no error is shown in
    // that case.
    val reason = result.exceptionOrNull() ?: return
    viewModel.uiState.update {
        it.copy(routeRide = it.routeRide?.copy(error = reason.message ?: "回到线路失败"))
    }
}
