package app.ride2

/** The calibration page on screen, which decides what a heartbeat's calibration flags start. */
enum class DismissDirection {
    NONE,
    INSTALLATION,
    POSTURE,
}
