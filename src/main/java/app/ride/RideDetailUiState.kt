/*
 * Ride detail screen state: the loaded ride, its route points and an optional error message.
 */
package app.ride

import app.map.LatLngPoint
import com.valvivio.novuto.core.data.RideEntity

data class RideDetailUiState(
    val ride: RideEntity? = null,
    val points: List<LatLngPoint> = emptyList(),
    val error: String? = null,
)
