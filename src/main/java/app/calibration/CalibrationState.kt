package app.calibration

/**
 * States of the installation-calibration auto-confirm flow (CalibrationController). Sensor frames
 * move between the first five; the countdown leads to GYRO_CALIBRATING, a device result to
 * READY_FOR_CONFIRMATION, and the user's confirm to CONFIRMING and CONFIRMED.
 */
enum class CalibrationState {
    CALIBRATING,
    BRIGHT_LIGHT,
    OBSTRUCTED,
    SUCCESS_FEEDBACK,
    COUNTING_DOWN,
    GYRO_CALIBRATING,
    READY_FOR_CONFIRMATION,
    CONFIRMING,
    CONFIRMED,
    SEND_FAILED,
    TIMED_OUT,
}
