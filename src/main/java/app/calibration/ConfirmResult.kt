package app.calibration

/**
 * A device result code as CalibrationController.onResult reads it: 1 WAIT, 2 SUCCEEDED, 0 FAILED,
 * anything else IGNORE. The order of the constants is the order onResult switches on.
 */
enum class ConfirmResult {
    WAIT,
    SUCCEEDED,
    FAILED,
    IGNORE,
}
