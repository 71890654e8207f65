/*
 * Loads one ride, using the id held in saved state, when the view model is created and publishes
 * it through uiState. The init coroutine either replaces the state with the ride and its points or
 * records an error message. On success it then calls drawRoute, which clears the overlay manager,
 * adds a gray polyline of the converted points and moves the camera to the first point.
 */
package app.ride

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.PolylineOptions
import com.valvivio.novuto.core.data.RideRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import app.geo.CoordConverter
import app.map.LatLngPoint
import app.map.Overlay
import app.map.OverlayManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class RideDetailViewModel @Inject constructor(
    private val repository: RideRepository,
    val mapService: Overlay,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    companion object

    /**
     * A missing or non-numeric "rideId" falls back to 0, which is still passed to loadRide.
     */
    private val rideId: Long = savedStateHandle.get<String>("rideId")?.toLongOrNull() ?: 0L

    private val _uiState = MutableStateFlow(RideDetailUiState())
    val uiState: StateFlow<RideDetailUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            try {
                val detail = repository.loadRide(rideId)
                if (detail == null) {
                    // copy keeps the earlier fields and sets only the error.
                    _uiState.value = _uiState.value.copy(error = "骑行记录不存在")
                    return@launch
                }
                val points = detail.second.map { LatLngPoint(it.lat, it.lng) }
                // A fresh state object drops any earlier error.
                _uiState.value = RideDetailUiState(
                    ride = detail.first,
                    points = points,
                )
                drawRoute(points)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine instead of being
                // reported as a load error.
                throw e
            } catch (e: Exception) {
                // Uses a fixed message when the exception carries none.
                _uiState.value = _uiState.value.copy(error = e.message ?: "加载骑行记录失败")
            }
        }
    }

    /**
     * Relies on mapService being an OverlayManager. Clearing runs first, so it happens even when
     * the point list is empty or no map view is available and nothing new is drawn.
     */
    fun drawRoute(points: List<LatLngPoint>) {
        val overlays = mapService as OverlayManager
        overlays.clearOverlays()
        val mapView = overlays.mapViewRef?.get()
        if (mapView != null && points.isNotEmpty()) {
            val latLngs = points.map {
                // Each point goes through CoordConverter.toMapCoord before it becomes a map
                // LatLng. The camera target below uses the same conversion, so both line up.
                val amapPt = CoordConverter.toMapCoord(it)
                LatLng(amapPt.latitude, amapPt.longitude)
            }
            val polyline = mapView.map.addPolyline(
                PolylineOptions()
                    .addAll(latLngs)
                    .color(-7829368) // Color.GRAY
                    .width(12f),
            )
            // The new line is kept in the manager's polylines list.
            overlays.polylines.add(polyline)
        }

        if (points.isNotEmpty()) {
            val startLat = points.first().latitude
            val startLng = points.first().longitude
            val mapView2 = overlays.mapViewRef?.get()
            if (mapView2 != null) {
                val amapPoint = CoordConverter.toMapCoord(LatLngPoint(startLat, startLng))
                // Centers on the route's first point at zoom level 14.
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(amapPoint.latitude, amapPoint.longitude), 14f)
                mapView2.map.moveCamera(cameraUpdate)
            }
        }
    }
}
