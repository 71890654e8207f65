/*
 * Keeps the ride route-planning screen state in a StateFlow and replans whenever an endpoint
 * changes. setDestination and updateOrigin write the new point into the state. When a map
 * controller is attached as routeSession, they also replace that point's marker. Both then call
 * startRoutePlanning, which cancels any running calculation and collects RideRouteCalculator
 * results in viewModelScope into a distance, a duration or an error. When a destination arrives
 * before any origin, lastKnownLocation supplies the origin from the device's cached fix.
 */
package app.route

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.map.GeoPoint
import app.map.LatLngPoint
import app.map.MapController
import app.map.MapMode
import app.map.NaviLauncher
import app.map.RideRouteCalculator
import app.time.TimeProvider
import com.valvivio.novuto.core.data.RideRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.LinkedList
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class NavigationViewModel @Inject constructor(
    internal val naviLauncher: NaviLauncher,
    private val routeCalculator: RideRouteCalculator,
    internal val repository: RideRepository,
    private val timeProvider: TimeProvider,
    @ApplicationContext internal val appContext: Context
) : ViewModel() {
    private val logTag = "DemoMap"
    private val _state = MutableStateFlow(RoutePlanningUiState())
    val state: StateFlow<RoutePlanningUiState> = _state.asStateFlow()

    /** The writable state, for the map and button handlers. */
    internal val stateFlow: MutableStateFlow<RoutePlanningUiState> get() = _state

    /** Map marker ids of the origin (the routeId updateOrigin moves) and the destination, while shown. */
    internal var originMarkerId: String?
        get() = routeId
        set(value) { routeId = value }
    /**
     * Id returned by the last addMarker call for the destination. It is removed before a new one
     * is added, so setDestination leaves at most one destination marker of its own.
     */
    internal var destinationMarkerId: String? = null

    /**
     * While this is null, setDestination and updateOrigin still update the state and plan the
     * route, but they place no markers.
     */
    internal var routeSession: MapController? = null
    private var routeJob: kotlinx.coroutines.Job? = null
    private var pendingName: String? = null
    private var pendingLabel: String? = null
    @Volatile
    internal var running: Boolean = false
    internal val pointHistory = LinkedList<GeoPoint>()
    internal var lastTimestamp: Long = 0L
    internal var pendingCount: Int = 0
    /**
     * Backing field of originMarkerId.
     */
    private var routeId: String? = null

    fun startRoutePlanning() {
        // Without both endpoints nothing happens: no job is cancelled and isCalculatingRoute keeps
        // its previous value.
        val origin = _state.value.origin ?: return
        val destination = _state.value.destination ?: return

        // Cancelling first stops results for an older origin/destination pair from being collected
        // after the new request starts.
        routeJob?.cancel()
        _state.value = _state.value.copy(isCalculatingRoute = true)
        routeJob = viewModelScope.launch {
            // The calculator's flow may emit null. Only a non-null route counts as found.
            var found = false
            try {
                routeCalculator.calculate(origin, destination)
                    .collect { route ->
                        if (route != null) {
                            found = true
                            // Each non-null emission overwrites the distance and duration, so when
                            // several routes arrive the last one emitted is shown.
                            _state.value = _state.value.copy(
                                isCalculatingRoute = false,
                                routeDistanceMeters = route.distanceMeters,
                                routeDurationSecs = route.durationSecs,
                                error = null
                            )
                        }
                    }

                // Reached when the flow completes empty or with only null values. The spinner is
                // turned off and the fixed failure message is set.
                if (!found) {
                    _state.value = _state.value.copy(
                        isCalculatingRoute = false,
                        error = "路线规划失败，请稍后重试"
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation ends the coroutine silently instead of showing the
                // failure message. Cancellation comes from the next planning call or from
                // viewModelScope being cleared.
                throw e
            } catch (e: Exception) {
                // Any other exception from the calculator or its flow gives the same message as
                // finding no route.
                _state.value = _state.value.copy(
                    isCalculatingRoute = false,
                    error = "路线规划失败，请稍后重试"
                )
            }
        }
    }

    /** A navigation launch failed or AMap reported an error: the launch ends and message shows. */
    fun showError(message: String) {
        stateFlow.value = stateFlow.value.copy(isLaunching = false, isNavigating = false, error = message)
    }

    fun lastKnownLocation(): LatLngPoint? {
        val fineGranted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough. With neither, null is returned without
        // touching LocationManager.
        if (!fineGranted && !coarseGranted) return null

        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        )
        // Providers are tried in the order GPS, network, passive. The return inside the inline
        // forEach leaves the whole method, so the first enabled provider with a cached fix wins.
        // For example, with GPS disabled and a network fix present, the network fix is returned
        // and passive is never read.
        providers.forEach { provider ->
            if (!manager.isProviderEnabled(provider)) return@forEach
            // This is the cached last fix, which can be old. A provider with no cached fix is
            // skipped.
            val location = manager.getLastKnownLocation(provider) ?: return@forEach
            return LatLngPoint(location.latitude, location.longitude)
        }
        return null
    }

    /**
     * Takes the destination picked in site search and plans the ride route to it; the origin
     * defaults to the last known position.
     */
    fun setDestination(lat: Double, lng: Double, name: String?, address: String?) {
        val destination = LatLngPoint(lat, lng)
        _state.value = _state.value.copy(destination = destination, destinationName = name, destinationAddress = address)
        routeSession?.let { session ->
            destinationMarkerId?.let { id -> session.removeMarker(id) }
            destinationMarkerId = session.addMarker(destination, MapMode.PARKING_SPOT)
        }
        // With no origin yet, the cached position becomes the origin, and updateOrigin starts
        // planning itself; the early return avoids a second start. With no fix, startRoutePlanning
        // below returns at once because origin is still null.
        if (_state.value.origin == null) {
            val here = lastKnownLocation()
            if (here != null) {
                updateOrigin(here.latitude, here.longitude, null)
                return
            }
        }
        startRoutePlanning()
    }

    fun updateOrigin(lat: Double, lon: Double, name: String?) {
        val origin = LatLngPoint(lat, lon)
        _state.value = _state.value.copy(origin = origin, originName = name)
        // The same marker replacement as for the destination, with the id kept in routeId.
        routeSession?.let { session ->
            routeId?.let { id -> session.removeMarker(id) }
            routeId = session.addMarker(origin, MapMode.ROUTE_START)
        }
        // Every origin change replans. With no destination yet, the call returns without effect.
        startRoutePlanning()
    }

    companion object {
        @JvmStatic
        fun haversineDistance(a: LatLngPoint, b: LatLngPoint): Double {
            val r = 6371000.0
            val dLat = Math.toRadians(b.latitude - a.latitude)
            val dLon = Math.toRadians(b.longitude - a.longitude)
            val latA = Math.toRadians(a.latitude)
            val latB = Math.toRadians(b.latitude)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(latA) * cos(latB) * sin(dLon / 2) * sin(dLon / 2)
            // The result is 2r·atan2(√h, √(1−h)) in meters. For example, two points one degree of
            // latitude apart on one meridian give dLat ≈ 0.017453 and h ≈ 7.615e-5, which works
            // out to about 111195 m.
            return atan2(sqrt(h), sqrt(1 - h)) * (2 * r)
        }
    }
}
