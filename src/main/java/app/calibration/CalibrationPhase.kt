package app.calibration

/**
 * Where the sensed position stands on the calibration grid.
 */
enum class CalibrationPhase {
    IDLE,
    NOT_DETECTED,
    TRACKING,
    OBSTRUCTED,
    OUT_OF_RANGE,
    SUCCESS,
}
