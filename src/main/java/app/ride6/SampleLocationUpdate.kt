package app.ride6

import app.map.LocationSample
import app.ride2.DeviceState
import app.util.MiscUtils
import kotlinx.coroutines.flow.update

/**
 * Passes the sample to the session and, only while the ride is ACTIVE, updates ride stats and the
 * UI from it.
 */
internal suspend fun RideViewModel.processLocationSample(p: LocationSample, raw: Boolean) {
    val control = activeRideSession.onLocationSample(p, null)
    if (control.state != DeviceState.ACTIVE) return
    // Raw samples, and every sample when no offset origin exists, are added to the stats and the
    // track is redrawn.
    if (gpsOffset.origin == null || raw) {
        rideStatsStore.addSample(p)
        // For raw samples when an origin exists, the bias is recalibrated from the current
        // distance.
        if (raw) { if (gpsOffset.origin != null) rideStatsStore.setBias(gpsOffset.calibrate(rideStatsStore.distanceKmFlow.value)) }
        drawTrack()
        _uiState.update { it.copy(stats = rideStatsStore.stateFlow.value) }
        return
    }
    // With an offset set and no movement yet, only seed the speed sample
    if (rideStatsStore.stateFlow.value.speedKmh > 0.0) return
    if (MiscUtils.isValidLatLng(p)) rideStatsStore.initializeSpeedSample(p)
    _uiState.update { it.copy(stats = rideStatsStore.stateFlow.value) }
}
