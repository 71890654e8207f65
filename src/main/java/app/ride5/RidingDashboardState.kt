package app.ride5

import app.ride2.DeviceState

/**
 * Immutable snapshot of the riding dashboard, so every change goes through copy(). Mileage,
 * elapsed time and calories arrive as ready-formatted strings. Pitch, roll, slope level, realtime
 * slope, posture text and error may be null.
 */
data class RidingDashboardState(
    val speedKmh: Float,
    val isWaitingForGps: Boolean,
    val acceleration: Float,
    val pitchDegrees: Float?,
    val rollDegrees: Float?,
    val slope: Float,
    val slopeLevel: Int?,
    val displayRealtimeSlope: Float?,
    val score: Int,
    val mileageKm: String,
    val elapsed: String,
    val calories: String,
    val sessionState: DeviceState,
    val isPaused: Boolean,
    val isActionInProgress: Boolean,
    val isFinishing: Boolean,
    val finishRetryPending: Boolean,
    val deviceAttachChoiceRequired: Boolean,
    val installationCalibrationChoiceRequired: Boolean,
    val postureCalibrationChoiceRequired: Boolean,
    val postureCalibrationCountdownRequired: Boolean,
    val postureCalibrationGuideRequired: Boolean,
    val postureCalibrationRequired: Boolean,
    val postureCalibrationSuccessRequired: Boolean,
    val stopUploadFlushedChunkCount: Int,
    val stopUploadTotalChunkCount: Int,
    val rideClosed: Boolean,
    val error: String?,
    val accelerationChart: List<Float>,
    val slopeChart: List<Float>,
    val chartStartTimeLabel: String,
    val postureText: String?,
    val postureCalibrationDismissed: Boolean = false,
    val sessionError: Boolean = false,
    val deviceAttachError: Boolean = false,
    val sessionSettingsError: Boolean = false,
    val showBluetoothDialog: Boolean = false,
    val showLocationDialog: Boolean = false,
    val scanRequested: Boolean = false,
    val showDeviceSearchDialog: Boolean = false,
    val showSensorDialog: Boolean = false,
)
