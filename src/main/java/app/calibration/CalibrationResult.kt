package app.calibration

/** The device's calibration status read after a reconnect, as the calibrating screen acts on it. */
enum class CalibrationResult {
    INTERRUPTED,
    FAILED,
    WAIT_GYRO,
    RESUME,
    COMPLETE,
}
