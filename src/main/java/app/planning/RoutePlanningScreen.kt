/*
 * Route planning screen: it collects NavigationViewModel's state, feeds the origin and destination
 * from the navigation arguments into the view model, and stacks the controls over a full-screen
 * map. The controls are a back button, a my-location button and a bottom panel with an optional
 * error row and the route summary card. Map readiness goes through DispatchFunction kind 0. Taps
 * go through DispatchAction: kind 0 for my location, kind 1 to start, kind 2 to dismiss the error.
 * A ride id saved into the state opens that ride's detail screen.
 */
package app.planning

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import app.map.MyLocationMap
import app.route.DispatchAction
import app.route.DispatchFunction
import app.route.NavigateToRideDetail
import app.route.NavigationViewModel
import app.route.RouteStatusContent
import app.route.RouteSummaryContent

/**
 * Route planning (route "route_planning"): the destination from site search, the ride route to it
 * from the origin (given, or the last known position), and a start button that opens AMap's ride
 * navigation. Coordinates are WGS-84.
 */
@Composable
fun RoutePlanningScreen(
    navController: NavHostController,
    originLat: Double?,
    originLng: Double?,
    destLat: Double?,
    destLng: Double?,
    destName: String?,
    destAddress: String?,
    viewModel: NavigationViewModel = hiltViewModel(),
) {
    // Each new state emission recomposes the whole screen, so the error row, labels and route
    // figures always show the latest state.
    val state by viewModel.state.collectAsState()
    // A ride saved on arrival opens in its detail screen.
    LaunchedEffect(state.rideSavedId) { NavigateToRideDetail(navController, state) }
    // Keyed only on the four coordinates, so this runs on first composition and again when any of
    // them changes; a new destName or destAddress alone does not rerun it. Each point is applied
    // only when both of its halves are present: originLat 30.1 with a null originLng leaves the
    // origin as it was, and the destination is still set if it is complete.
    LaunchedEffect(originLat, originLng, destLat, destLng) {
        if (originLat != null && originLng != null) viewModel.updateOrigin(originLat, originLng, null)
        if (destLat != null && destLng != null) viewModel.setDestination(destLat, destLng, destName, destAddress)
    }
    // Children are drawn in order, so the map lies underneath and the buttons and bottom panel sit
    // on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        MyLocationMap(
            modifier = Modifier.fillMaxSize(),
            enabled = true,
            // The map is ready: markers for the points already known go on it.
            onMapReady = { controller -> DispatchFunction(viewModel, 0)(controller) },
        )
        // The back button pops one entry off the back stack; popBackStack returns false and
        // changes nothing when there is nothing to pop.
        Surface(
            modifier = Modifier.statusBarsPadding().padding(12.dp),
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            shadowElevation = 4.dp,
        ) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color.Black)
            }
        }
        // The my-location button is centred vertically on the right edge, clear of the top back
        // button and the bottom panel.
        Surface(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp),
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            shadowElevation = 4.dp,
        ) {
            IconButton(onClick = { DispatchAction(viewModel, 0).invoke() }) {
                Icon(Icons.Filled.MyLocation, contentDescription = "我的位置", tint = Color(0xFF3F557B))
            }
        }
        // The panel is anchored to the bottom above the navigation bar. While state.error is
        // non-null, the warning row is added above the summary card, and the card stays at the
        // bottom.
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()) {
            // The warning row closes through the view model's error dismiss (DispatchAction kind 2).
            state.error?.let { error ->
                Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xEFFFEEEE)) {
                    // RouteStatusContent kind 0 renders the error text with a close action.
                    RouteStatusContent(0, error) { DispatchAction(viewModel, 2).invoke() }
                }
            }
            Surface(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                shadowElevation = 6.dp,
            ) {
                // The origin label falls back to "我的位置" while the state has no originName.
                // Resetting the origin uses the view model's last known location and does nothing
                // when that is null, for example before any fix. Confirm goes to DispatchAction
                // kind 1, and isLaunching is shown on the card while the launch is under way.
                RouteSummaryContent(
                    originName = state.originName ?: "我的位置",
                    onResetOrigin = {
                        val here = viewModel.lastKnownLocation()
                        if (here != null) viewModel.updateOrigin(here.latitude, here.longitude, null)
                    },
                    isCalculatingRoute = state.isCalculatingRoute,
                    routeDistanceMeters = state.routeDistanceMeters,
                    routeDurationSecs = state.routeDurationSecs,
                    isLaunching = state.isLaunching,
                    onConfirm = { DispatchAction(viewModel, 1).invoke() },
                )
            }
        }
    }
}
