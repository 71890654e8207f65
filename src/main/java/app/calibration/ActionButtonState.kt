package app.calibration

/** Look of the calibrating screen's bottom action button. */
enum class ActionButtonState {
    IDLE,
}
