/*
 * Requests an embedded-navigator route from primary to secondary with no waypoints; on failure,
 * passes the exception message, or a fixed fallback when it is null, to the view model.
 */
package app.ride6

import app.map.LatLngPoint

internal class RouteStartLambda(
    private val viewModel: RideViewModel,
    private val primary: LatLngPoint,
    private val secondary: LatLngPoint,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        viewModel.embeddedRideNavigator.calculateRoute(primary, secondary, emptyList())
            .onFailure { exception ->
                viewModel.failGpsSafeRouteNavigation(exception.message ?: "前往路线起点导航启动失败")
            }
    }
}
