package app.ride6

import app.ride2.DeviceState
import app.ride2.RideSessionController
import app.ride2.RideSessionPresentation
import app.ride3.ConnectionState
import app.ride3.RideDevice
import kotlinx.coroutines.flow.StateFlow

/**
 * What the riding screen's view model takes from the session at its start and follows while it
 * lives (ApplyStateJob and the collectors beside it): the ride left from before, the device link,
 * the device found nearby and the device's posture calibration.
 */
class RideRecoveryRepository(private val session: RideSessionController, private val tracker: FilteredLocationTracker) {
    /** The session as restored: a ride left running shows as ACTIVE or PAUSED. */
    suspend fun loadDeviceState(): DeviceState? = session.restoreRideState()

    /** Whether the ride left from before was running (not paused) when the app closed. */
    suspend fun loadResumeRequested(): Boolean = session.loadRideSummary()?.let { it.pausedAtMs == null } ?: false

    /** The ride left from before as the screen takes it back: start, pauses and the fixes still held. */
    suspend fun loadPresentation(): RideSessionPresentation? =
        session.loadRideSummary()?.let { RideSessionPresentation(it.startTime, it.pausedDurationMs, it.pausedAtMs, tracker.getRawSamples()) }

    val deviceStateFlow: StateFlow<ConnectionState> get() = session.connectionStateProvider

    /** A bound device found nearby: a calibration waiting for the device may go on. */
    val gestureEvents: StateFlow<RideDevice?> get() = session.deviceInfoState

    /** The device's posture calibration flag (2 once calibrated). */
    val releaseEvents: StateFlow<Int?> get() = session.bleClient.postureFlag
}
