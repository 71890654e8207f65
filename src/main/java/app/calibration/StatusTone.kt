package app.calibration

/** Tone of the calibrating screen's tip card: its background and text colour. */
enum class StatusTone {
    INFO,
    WARNING,
    SUCCESS,
    DANGER,
}
