package app.ride

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.map.MapController
import app.map.MapOverlayManager
import app.map.OverlayManager
import java.lang.ref.WeakReference

/**
 * Keeps the ready map, attaches its view to the map service and draws the route once the ride is loaded.
 */
internal fun onRideMapReady(
    map: MapController,
    mapState: MutableState<MapController?>,
    viewModel: RideDetailViewModel
) {
    mapState.value = map
    // Throws ClassCastException if mapService is not an OverlayManager.
    val overlay = viewModel.mapService as OverlayManager
    val amapController = map as? MapOverlayManager
    if (amapController != null) {
        val mapView = amapController.mapView
        // A weak reference keeps the overlay manager from holding the view alive after the screen
        // is gone.
        overlay.mapViewRef = WeakReference(mapView)
        // message of the attach log
        "AMapMapService.attachMap: $mapView"
    }
    val state = viewModel.uiState.value
    // The route is drawn here only if the ride has already loaded.
    if (state.ride != null) {
        viewModel.drawRoute(state.points)
    }
}

internal fun DisposableEffectScope.disposeRideMap(
    mapState: MutableState<MapController?>,
    viewModel: RideDetailViewModel
): DisposableEffectResult = MapDisposableEffect(mapState, viewModel)

private class MapDisposableEffect(
    private val first: MutableState<MapController?>,
    private val second: RideDetailViewModel
) : DisposableEffectResult {
    // Runs when the DisposableEffect leaves composition.
    override fun dispose() {
        (second.mapService as OverlayManager).clearOverlays()
    }
}
