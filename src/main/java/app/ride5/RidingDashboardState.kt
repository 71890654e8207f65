/*
 * Holds one immutable snapshot of the riding dashboard: live motion readings, ride totals as
 * display strings, the session and pause flags, the posture-calibration step flags, the
 * stop-upload chunk progress, error flags and chart data. Changes are made by copying a snapshot.
 * Kotlin callers use the generated copy or the one-argument copy for the device-attach choice.
 * Java callers use the static copy in the companion, where a bit mask picks which fields come from
 * the old snapshot and which come from the arguments.
 */
package app.ride5

import app.ride2.DeviceState

/**
 * Fields from postureCalibrationDismissed onward have defaults, so a constructor call may leave
 * them out and gets false for each. None of them is reached by the mask-based copy, which always
 * keeps their values from the source state.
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
) {
    // The resume handler (ReceiverRouter case 10) reads and sets the device-attach choice under these names.
    val deviceState: DeviceState get() = sessionState
    // Sets only deviceAttachChoiceRequired and keeps every other field. Its one parameter is a
    // Boolean, while the generated copy starts with the Float speedKmh, so a positional call such
    // as copy(true) resolves here. A named call with showDeviceAttachPrompt also resolves here.
    fun copy(showDeviceAttachPrompt: Boolean) = copy(deviceAttachChoiceRequired = showDeviceAttachPrompt)

    // Java cannot use Kotlin default arguments, so a Java caller cannot copy a snapshot with only
    // a few fields changed. The static copy below fills that gap by taking every value and a mask.
    companion object {
        /**
         * copy for Java callers (the dashboard's posture calibration steps): bit i of mask set
         * keeps field i of state (in declaration order, up to postureText), clear takes the
         * argument in that place. Calories and the session state have no argument and are kept.
         */
        @JvmStatic
        fun copy(
            state: RidingDashboardState,
            speedKmh: Float,
            isWaitingForGps: Boolean,
            acceleration: Float,
            pitchDegrees: Float?,
            rollDegrees: Float?,
            slope: Float,
            slopeLevel: Int?,
            displayRealtimeSlope: Float?,
            score: Int,
            mileageKm: String?,
            elapsed: String?,
            isPaused: Boolean,
            isActionInProgress: Boolean,
            isFinishing: Boolean,
            finishRetryPending: Boolean,
            deviceAttachChoiceRequired: Boolean,
            installationCalibrationChoiceRequired: Boolean,
            postureCalibrationChoiceRequired: Boolean,
            postureCalibrationCountdownRequired: Boolean,
            postureCalibrationGuideRequired: Boolean,
            postureCalibrationRequired: Boolean,
            postureCalibrationSuccessRequired: Boolean,
            stopUploadFlushedChunkCount: Int,
            stopUploadTotalChunkCount: Int,
            rideClosed: Boolean,
            error: String?,
            accelerationChart: List<Float>?,
            slopeChart: List<Float>?,
            chartStartTimeLabel: String?,
            postureText: String?,
            mask: Int,
        ): RidingDashboardState {
            // Tests bit number bit of mask. The infix and binds tighter than !=, so this is (mask
            // and (1 shl bit)) != 0. Bit 31 is the Int sign bit: 1 shl 31 is Int.MIN_VALUE, and
            // the test still works for negative masks. Bits 11 and 12 match calories and
            // sessionState in declaration order but are never read. For example, mask 0x3 keeps
            // speedKmh and isWaitingForGps from state and takes every other mapped field from the
            // arguments. A mask of -1 returns values equal to state.
            fun keep(bit: Int) = mask and (1 shl bit) != 0
            // The nullable arguments mileageKm, elapsed, accelerationChart, slopeChart and
            // chartStartTimeLabel may be null only when their bit is set. With the bit clear, the
            // !! throws NullPointerException on null. The nullable fields pitchDegrees,
            // rollDegrees, slopeLevel, displayRealtimeSlope, error and postureText accept null
            // either way.
            return state.copy(
                speedKmh = if (keep(0)) state.speedKmh else speedKmh,
                isWaitingForGps = if (keep(1)) state.isWaitingForGps else isWaitingForGps,
                acceleration = if (keep(2)) state.acceleration else acceleration,
                pitchDegrees = if (keep(3)) state.pitchDegrees else pitchDegrees,
                rollDegrees = if (keep(4)) state.rollDegrees else rollDegrees,
                slope = if (keep(5)) state.slope else slope,
                slopeLevel = if (keep(6)) state.slopeLevel else slopeLevel,
                displayRealtimeSlope = if (keep(7)) state.displayRealtimeSlope else displayRealtimeSlope,
                score = if (keep(8)) state.score else score,
                mileageKm = if (keep(9)) state.mileageKm else mileageKm!!,
                elapsed = if (keep(10)) state.elapsed else elapsed!!,
                isPaused = if (keep(13)) state.isPaused else isPaused,
                isActionInProgress = if (keep(14)) state.isActionInProgress else isActionInProgress,
                isFinishing = if (keep(15)) state.isFinishing else isFinishing,
                finishRetryPending = if (keep(16)) state.finishRetryPending else finishRetryPending,
                deviceAttachChoiceRequired = if (keep(17)) state.deviceAttachChoiceRequired else deviceAttachChoiceRequired,
                installationCalibrationChoiceRequired = if (keep(18)) state.installationCalibrationChoiceRequired else installationCalibrationChoiceRequired,
                postureCalibrationChoiceRequired = if (keep(19)) state.postureCalibrationChoiceRequired else postureCalibrationChoiceRequired,
                postureCalibrationCountdownRequired = if (keep(20)) state.postureCalibrationCountdownRequired else postureCalibrationCountdownRequired,
                postureCalibrationGuideRequired = if (keep(21)) state.postureCalibrationGuideRequired else postureCalibrationGuideRequired,
                postureCalibrationRequired = if (keep(22)) state.postureCalibrationRequired else postureCalibrationRequired,
                postureCalibrationSuccessRequired = if (keep(23)) state.postureCalibrationSuccessRequired else postureCalibrationSuccessRequired,
                stopUploadFlushedChunkCount = if (keep(24)) state.stopUploadFlushedChunkCount else stopUploadFlushedChunkCount,
                stopUploadTotalChunkCount = if (keep(25)) state.stopUploadTotalChunkCount else stopUploadTotalChunkCount,
                rideClosed = if (keep(26)) state.rideClosed else rideClosed,
                error = if (keep(27)) state.error else error,
                accelerationChart = if (keep(28)) state.accelerationChart else accelerationChart!!,
                slopeChart = if (keep(29)) state.slopeChart else slopeChart!!,
                chartStartTimeLabel = if (keep(30)) state.chartStartTimeLabel else chartStartTimeLabel!!,
                postureText = if (keep(31)) state.postureText else postureText,
            )
        }
    }
}
