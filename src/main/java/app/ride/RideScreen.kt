/*
 * Builds the ride detail screen as a full-screen map with the ride card overlaid at the bottom.
 * The view model's uiState is collected so the card recomposes on each change. When the map is
 * ready, onRideMapReady stores its controller and draws the route if a ride is already loaded. Map
 * overlays are cleared when the screen leaves composition.
 */
package app.ride

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import app.map.MapController
import app.map.MyLocationMap

/**
 * 骑行详情屏幕
 *
 * 使用高德地图显示骑行轨迹
 */
@Composable
fun Content(
    navController: NavController,
    viewModel: RideDetailViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    // Remembered so the ready map controller survives recomposition; it stays null until
    // onMapReady fires.
    val mapController = remember { mutableStateOf<MapController?>(null) }

    Box(modifier = Modifier.fillMaxSize()) {
        MyLocationMap(
            modifier = Modifier.fillMaxSize(),
            onMapReady = { map ->
                onRideMapReady(map, mapController, viewModel)
            }
        )

        // Keyed on Unit, so its dispose runs only when the screen leaves composition, not on state
        // changes.
        DisposableEffect(Unit) {
            disposeRideMap(mapController, viewModel)
        }

        Card(
            modifier = Modifier.fillMaxWidth()
                .padding(16.dp)
                .align(Alignment.BottomCenter)
        ) {
            RideCardContent(navController, uiState)
        }
    }
}

internal val backButtonContent: @Composable RowScope.() -> Unit = {
    Text("返回")
}

internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text("重试")
}
