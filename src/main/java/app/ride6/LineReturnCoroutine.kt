package app.ride6

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import navigation.RouteSelection
import app.navigation.RouteRideRequest

suspend fun LineReturnCoroutine(
    viewModel: RideViewModel,
    lineRequest: RouteRideRequest,
    value: RouteSelection,
    scope: CoroutineScope
) {
    val result = viewModel.routeNavigator.startRouteNavigation(lineRequest, value.line, emptyList())
    // Success changes nothing. On failure the message goes into routeRide.error, and nothing is
    // written when routeRide is null.
    val reason = result.exceptionOrNull() ?: return
    viewModel.uiState.update {
        it.copy(routeRide = it.routeRide?.copy(error = reason.message ?: "回到线路失败"))
    }
}
