package app.calibration

/** Which overlay of the calibrating screen an auto-confirm state shows. */
enum class OverlayMode {
    SUCCESS_FEEDBACK,
    SUCCESS_COUNTDOWN,
    OBSTRUCTED,
    NONE,
}
