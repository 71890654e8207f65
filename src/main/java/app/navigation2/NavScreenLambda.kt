/*
 * Maps an integer screen index to one destination's composable, reading route arguments from the
 * back stack entry where needed, and doubles as a four-argument callback that rebuilds a
 * route_planning query. Branch 2 does the most work: it shares the main entry's RideViewModel and
 * reads a RideRouteNavigation and a calibration flag left in the previous entry's saved state. It
 * then hands FreeRideScreen hash-route and context callbacks.
 */
package app.navigation2

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.dialog.NavigationAction as ContextAction
import app.ble.debug.BleDebugScreen
import app.bridge3.RideRouteNavigation
import app.map.LatLngPoint
import app.navigation.RideRoute
import app.planning.RoutePlanningScreen
import app.ride.FreeRideScreen
import app.ride6.RideViewModel
import app.ride.DeferredActionInvoker as NavControllerAction
import app.screens.RideDetailScreen
import app.ride.RideHistoryScreen
import app.search.SiteSearchScreen
import kotlinx.coroutines.CoroutineScope

/**
 * One class stands for several destinations. caseIndex picks the branch, and the four invoke
 * arguments mean different things per branch: case 5 takes name, address, latitude and longitude,
 * the site search's selection; the others are a destination's content ([Content]) for its back
 * stack entry.
 */
class NavScreenLambda(
    val navController: NavHostController,
    val caseIndex: Int
) : (Any?, Any?, Any?, Any?) -> Any? {
    /**
     * invoke ignores caseIndex; only the index-5 instance is passed out as a callback, to
     * SiteSearchScreen.
     */
    override fun invoke(first: Any?, second: Any?, third: Any?, fourth: Any?): Any? {
        val destName = first as String?
        val destAddress = second as String?
        val destLat = third as Double
        // The coordinates are unboxed, so a null latitude or longitude throws here.
        val destLng = fourth as Double
        // Example: name "A B", blank address, 31.2 and 121.5 give
        // "?dest_lat=31.2&dest_lng=121.5&dest_name=A%20B", with no dest_address and no origin
        // parameters.
        val builder = StringBuilder("?dest_lat=")
        builder.append(destLat)
        builder.append("&dest_lng=")
        builder.append(destLng)
        if (destName != null && !destName.isBlank()) {
            builder.append("&dest_name=")
            builder.append(Uri.encode(destName))
        }
        if (destAddress != null && !destAddress.isBlank()) {
            builder.append("&dest_address=")
            builder.append(Uri.encode(destAddress))
        }
        val query = builder.toString()
        // Pops the current entry first, so the new route_planning entry replaces it rather than
        // stacking on top.
        navController.popBackStack()
        navController.navigate("route_planning" + query)
        return Unit
    }

    @Composable
    fun Content(backStackEntry: NavBackStackEntry) {
        when (caseIndex) {
            0 -> {
                RideDetailScreen(navController)
            }
            1 -> {
                val context = LocalContext.current
                // The effect is rebuilt when the context or navController changed.
                val effect = remember(context, navController) { RidingDataLaunchCoroutine(context, navController, null) }
                @Suppress("UNCHECKED_CAST")
                LaunchedEffect(Unit, block = effect as suspend CoroutineScope.() -> Unit)
            }
            2 -> {
                // Last back stack entry whose destination matches the "main" route
                // The free-ride screen takes its RideViewModel from the "main" entry, so it cannot
                // be built without that entry on the back stack.
                // This runs only while the slot is empty, so later recompositions keep this entry
                // even if the back stack changes.
                val mainEntry = remember { navController.getBackStackEntry("main") }
                // Scoped to the main entry, so this returns the same instance the main destination
                // uses, not a per-screen one.
                val viewModel: RideViewModel = hiltViewModel(mainEntry)
                val context = LocalContext.current
                // Read once, with no keys, so values written to the previous entry later are not
                // picked up.
                val rideRoute = remember {
                    var route: RideRoute? = null
                    val previousEntry = navController.previousBackStackEntry
                    if (previousEntry != null) {
                        val savedState = previousEntry.savedStateHandle
                        val navigation = savedState.get<RideRouteNavigation>("routeRideNavigation")
                        if (navigation != null) {
                            // Both point lists are converted from the navigation payload into
                            // LatLngPoint in their original order.
                            val polylinePoints = navigation.pathPoints.map { LatLngPoint(it.lat, it.lng) }
                            val waypoints = navigation.waypoints.map { LatLngPoint(it.lat, it.lng) }
                            route = RideRoute(
                                navigation.routeName,
                                navigation.startLat,
                                navigation.startLng,
                                navigation.endLat,
                                navigation.endLng,
                                polylinePoints,
                                waypoints,
                                navigation.routeKind,
                                navigation.routeId
                            )
                        }
                    }
                    route
                }
                val openPostureCalibration = remember {
                    val previousEntry = navController.previousBackStackEntry
                    // Comparing with true turns a missing entry, a missing key or a non-Boolean
                    // value into false.
                    previousEntry?.savedStateHandle?.get<Any?>("openPostureCalibration") == true
                }
                // Receives the device serial from FreeRideScreen and publishes the device hash
                // route.
                val onOpenDevice = remember(navController) { NavActionLambda(navController, 0) }
                // ViewModelNavAction kind 1 (app/navigation2/RideActionTask, held with ride6): the
                // page's route list, near the rider when a position is known.
                val onViewModelAction = remember(viewModel, navController) {
                    {
                        // Example: a position of 31.2, 121.5 gives
                        // "/my-routes?from=ride&lat=31.2&lng=121.5"; with no position, only
                        // "from=ride" is sent.
                        val here = viewModel.currentLocation
                        RouteHandler.hashRouteFlow.value =
                            if (here != null) "/my-routes?from=ride&lat=${here.latitude}&lng=${here.longitude}" else "/my-routes?from=ride"
                        // The route is set before the pop, so it is already in place when this
                        // screen leaves.
                        navController.popBackStack()
                    }
                }
                val firstContextAction = remember(context) { ContextAction(context, 1) }
                val secondContextAction = remember(context) { ContextAction(context, 2) }
                @Suppress("UNCHECKED_CAST")
                FreeRideScreen(
                    navController,
                    rideRoute,
                    openPostureCalibration,
                    onOpenDevice as (String) -> Unit,
                    onViewModelAction as () -> Unit,
                    firstContextAction as () -> Unit,
                    secondContextAction as () -> Unit,
                    viewModel,
                )
            }
            3 -> {
                val onBack = remember(navController) { NavControllerAction(navController, 5) }
                @Suppress("UNCHECKED_CAST")
                BleDebugScreen(onBack as () -> Unit)
            }
            4 -> {
                // A missing or non-numeric argument becomes null and is passed on as null.
                val originLat = backStackEntry.arguments?.getString("origin_lat")?.toDoubleOrNull()
                val originLng = backStackEntry.arguments?.getString("origin_lng")?.toDoubleOrNull()
                val destLat = backStackEntry.arguments?.getString("dest_lat")?.toDoubleOrNull()
                val destLng = backStackEntry.arguments?.getString("dest_lng")?.toDoubleOrNull()
                val destName = backStackEntry.arguments?.getString("dest_name")
                val destAddress = backStackEntry.arguments?.getString("dest_address")
                RoutePlanningScreen(
                    navController, originLat, originLng, destLat, destLng, destName, destAddress
                )
            }
            6 -> {
                val onBack = remember(navController) { NavControllerAction(navController, 4) }
                // This instance's invoke builds the route_planning query and replaces the search
                // entry.
                val onSiteSelected = remember(navController) { NavScreenLambda(navController, 5) }
                @Suppress("UNCHECKED_CAST")
                SiteSearchScreen(onBack as () -> Unit, onSiteSelected as (String, String?, Double, Double) -> Unit)
            }
            else -> {
                // Covers index 7 and any unlisted index, including 5.
                RideHistoryScreen.showRideHistory(navController)
            }
        }
    }
}
