/*
 * Asks the embedded navigator for a route from the given point to the track's nearest point, with
 * no waypoints. A failure's message is written to the route-ride card's error and is dropped when
 * there is no card.
 */
package app.ride6

import app.map.LatLngPoint
import app.navigation.RouteTrackProgress
import kotlinx.coroutines.flow.update

internal class ReturnToRouteCoroutine(
    private val owner: RideViewModel,
    private val request: LatLngPoint,
    private val routeInfo: RouteTrackProgress
) {
    suspend fun run() {
        val navigator = owner.embeddedRideNavigator
        val result: Result<Unit> = navigator.calculateRoute(
            request,
            routeInfo.nearestPoint,
            emptyList(),
        )
        result.onFailure { error ->
            owner.uiState.update { it.copy(routeRide = it.routeRide?.copy(error = error.message ?: "回到线路失败")) }
        }
    }
}
