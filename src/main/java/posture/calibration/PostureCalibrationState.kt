package posture.calibration

/** The device's posture calibration as reported by its heartbeat posture flag. */
sealed interface PostureCalibrationState {
    /** The posture flag that produced this state. */
    val currentState: Int?
}

/** Calibration runs or has not finished (any flag but 2). */
data class CalibrationProgress(override val currentState: Int?) : PostureCalibrationState

/** The device finished a calibration started from this app (flag 2). */
data class CalibrationCompleted(override val currentState: Int?) : PostureCalibrationState

/** Whether a posture calibration started here still waits for its completion; guarded by itself. */
class ReconnectFlag {
    var active: Boolean = false
}
