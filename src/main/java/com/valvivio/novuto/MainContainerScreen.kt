package com.valvivio.novuto

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import app.ble.debug.BleDebugScreen
import app.bridge3.RideRouteNavigation
import app.map.LatLngPoint
import app.navigation.RouteRideRequest
import app.ride6.RideScreen
import app.ride6.RideViewModel
import app.bridge3.MainShell
import app.bridge3.MainViewModel
import app.navigation2.CalibrationRecoveryPrompt
import app.navigation2.HomeCalibrationRecoveryUiState
import app.navigation2.HomeCalibrationRecoveryViewModel
import app.navigation2.RidingDataLaunchCoroutine
import app.navigation2.endCalibrationRecoveryAction
import app.planning.RoutePlanningScreen
import app.ride.RideHistoryScreen
import app.navigation2.RouteHandler
import app.screens.RideDetailScreen
import app.search.SiteSearchScreen
import app.webbridge.BridgeRegistry
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The six optional query arguments of "route_planning", all strings that may be absent. */
private val RoutePlanningArguments = listOf("origin_lat", "origin_lng", "dest_lat", "dest_lng", "dest_name", "dest_address")

/**
 * 主容器：the nav host of MainActivity. "main" is the H5 tab shell ([MainShell]); the native ride
 * screens and the H5 WebView screen ([navigateToWebView]) are pushed above it on [navController].
 * The routes are those of the shell's nav graph (app/navigation2/NavHostLambda.kt).
 * [onNavigateToMall] opens the mall; no page action or button in the tree asks for it yet.
 */
@Composable
fun MainContainerScreen(
    navController: NavHostController,
    homeViewModel: DefaultActionsViewModel,
    onNavigateToMall: () -> Unit,
) {
    // A deep link that asks for the shell (extra h5_pop_to_main, see RouteHandler) closes the native
    // screens above "main"; the flag is consumed so that the next such link works again.
    val popToMain by RouteHandler.popToMainFlow.collectAsState()
    LaunchedEffect(popToMain) {
        if (popToMain) {
            navController.popBackStack("main", inclusive = false)
            RouteHandler.popToMainFlow.value = false
        }
    }
    NavHost(navController = navController, startDestination = "main") {
        composable("main") {
            MainShell(
                navController = navController,
                startGoogleWebClientId = null,
                onStartGoogleConsumed = {},
                viewModel = hiltViewModel(),
            )
            // A calibration the rider left unfinished (CalibrationRecoveryStore) is offered again
            // over the shell: continue it where it was, or end it on the device.
            val recovery: HomeCalibrationRecoveryViewModel = hiltViewModel()
            val recoveryState by recovery.uiState.collectAsState()
            val context = LocalContext.current
            val scope = rememberCoroutineScope()
            LaunchedEffect(recovery) { recovery.state.value = HomeCalibrationRecoveryUiState(recovery.recoveryStore.current()) }
            CalibrationRecoveryPrompt(
                recoveryState,
                {
                    val record = recoveryState.record!!
                    recovery.state.value = HomeCalibrationRecoveryUiState()
                    context.startActivity(
                        if (record.type == CalibrationRecoveryType.POSTURE) {
                            Intent().setClassName(context, "com.valvivio.novuto.calibration.PostureCalibrationActivity")
                        } else {
                            Intent().setClassName(context, "com.valvivio.novuto.ble.CalibratingActivity")
                                .putExtra("calibration_vehicle_type", record.vehicleType ?: 0)
                        },
                    )
                },
                {
                    val record = recoveryState.record!!
                    recovery.state.value = recoveryState.copy(ending = true, error = null)
                    scope.launch { endCalibrationRecoveryAction(record, recovery) }
                },
            )
        }
        composable("free_ride") { entry ->
            // The riding screen's view model lives on the "main" entry, so a ride outlives the
            // screen. A route from the page (nav.toRide) waits in main's saved state.
            val mainEntry = remember(entry) { navController.getBackStackEntry("main") }
            val rideViewModel: RideViewModel = hiltViewModel(mainEntry)
            val context = LocalContext.current
            val route = remember(mainEntry) {
                mainEntry.savedStateHandle.get<RideRouteNavigation>("routeRideNavigation")?.let { nav ->
                    RouteRideRequest(
                        nav.routeName, nav.startLat, nav.startLng, nav.endLat, nav.endLng,
                        nav.pathPoints.map { LatLngPoint(it.lat, it.lng) }, nav.waypoints.map { LatLngPoint(it.lat, it.lng) },
                        nav.routeKind, nav.routeId,
                    )
                }
            }
            // The page's nav.openPostureCalibration leaves its flag in main's saved state
            // (DeferredActionInvoker): the posture calibration opens over the riding screen.
            LaunchedEffect(mainEntry) {
                if (mainEntry.savedStateHandle.get<Boolean>("openPostureCalibration") == true) {
                    context.startActivity(Intent().setClassName(context, "com.valvivio.novuto.calibration.PostureCalibrationActivity"))
                }
            }
            RideScreen(
                navController,
                route,
                route != null,
                { deviceSn ->
                    RouteHandler.hashRouteFlow.value = "/device/" + Uri.encode(deviceSn)
                    navController.popBackStack()
                },
                {
                    // The page's route list, near the rider when a position is known.
                    val here = rideViewModel.currentLocation
                    RouteHandler.hashRouteFlow.value =
                        if (here != null) "/my-routes?from=ride&lat=${here.latitude}&lng=${here.longitude}" else "/my-routes?from=ride"
                    navController.popBackStack()
                },
                // A device not yet installation-calibrated: the calibration screen.
                { context.startActivity(Intent().setClassName(context, "com.valvivio.novuto.ble.CalibrationActivity")) },
                {},
                rideViewModel,
            )
        }
        composable("ble_debug") {
            BleDebugScreen(onBack = { navController.popBackStack() })
        }
        composable(
            "route_planning?origin_lat={origin_lat}&origin_lng={origin_lng}&dest_lat={dest_lat}&dest_lng={dest_lng}&dest_name={dest_name}&dest_address={dest_address}",
            arguments = RoutePlanningArguments.map { name ->
                navArgument(name) {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            },
        ) { entry ->
            // Arguments arrive as strings. A missing or unparsable number becomes null instead of
            // failing, so "abc" gives null.
            val args = entry.arguments
            RoutePlanningScreen(
                navController,
                args?.getString("origin_lat")?.toDoubleOrNull(),
                args?.getString("origin_lng")?.toDoubleOrNull(),
                args?.getString("dest_lat")?.toDoubleOrNull(),
                args?.getString("dest_lng")?.toDoubleOrNull(),
                args?.getString("dest_name"),
                args?.getString("dest_address"),
            )
        }
        composable("site_search") {
            SiteSearchScreen(
                onBack = { navController.popBackStack() },
                onSiteSelected = { destName, destAddress, destLat, destLng ->
                    // The search screen is replaced by route planning to the picked place, e.g.
                    // "route_planning?dest_lat=31.2&dest_lng=121.5&dest_name=Park%20Gate". A null or
                    // blank name or address is left out; origin parameters are never added here.
                    val query = StringBuilder("?dest_lat=").append(destLat).append("&dest_lng=").append(destLng)
                    if (!destName.isBlank()) query.append("&dest_name=").append(Uri.encode(destName))
                    if (destAddress != null && !destAddress.isBlank()) {
                        query.append("&dest_address=").append(Uri.encode(destAddress))
                    }
                    navController.popBackStack()
                    navController.navigate("route_planning$query")
                },
            )
        }
        composable("ride_history") {
            RideHistoryScreen.showRideHistory(navController)
        }
        // rideId is a path segment, so a ride_detail route without an id does not match.
        composable(
            "ride_detail/{rideId}",
            arguments = listOf(navArgument("rideId") { type = NavType.StringType }),
        ) {
            RideDetailScreen(navController)
        }
        composable("ride_dashboard") {
            // The dashboard is its own activity: started once, then this entry leaves the stack.
            val context = LocalContext.current
            val launch = remember(context, navController) { RidingDataLaunchCoroutine(context, navController, null) }
            @Suppress("UNCHECKED_CAST")
            LaunchedEffect(Unit, block = launch as suspend CoroutineScope.() -> Unit)
        }
        composable(
            WEB_VIEW_ROUTE,
            arguments = listOf(
                navArgument("title") { type = NavType.StringType; defaultValue = "" },
                navArgument("url") { type = NavType.StringType; defaultValue = H5Urls.base },
            ),
        ) { entry ->
            // The page gets the bridge modules the tab pages have, on a registry of its own so
            // that native events for it do not replace a tab page's callback. MainShell gives the
            // home tab the profileBridge registry.
            val mainEntry = remember(entry) { navController.getBackStackEntry("main") }
            val shell: MainViewModel = hiltViewModel(mainEntry)
            val bridge = remember(shell) { BridgeRegistry().apply { handlers.putAll(shell.profileBridge.handlers) } }
            H5WebViewScreen(
                title = entry.arguments?.getString("title").orEmpty(),
                url = entry.arguments?.getString("url") ?: H5Urls.base,
                bridge = bridge,
                onBack = { navController.popBackStack() },
            )
        }
    }
}
