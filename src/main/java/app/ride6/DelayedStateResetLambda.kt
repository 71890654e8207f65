/*
 * Waits four seconds, stops embedded navigation, then clears the route ride's guidance, maneuver
 * and maneuver icon, but only if that ride is in the completed GPS mode.
 */
package app.ride6

import app.navigation.RouteAnchorState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class DelayedStateResetLambda(
    private val viewModel: RideViewModel,
) {
    suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        delay(4_000)
        viewModel.embeddedRideNavigator.stopNavigation()
        viewModel.uiState.update { state ->
            val routeRide = state.routeRide
            if (routeRide != null && routeRide.mode == GpsState.COMPLETED) {
                state.copy(
                    routeRide = routeRide.copy(
                        guidance = null,
                        maneuver = RouteAnchorState.NONE,
                        maneuverIcon = null,
                    ),
                )
            } else {
                // A null route ride or any other mode leaves the state untouched.
                state
            }
        }
    }
}
