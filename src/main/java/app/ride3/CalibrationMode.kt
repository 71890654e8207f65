package app.ride3

/**
 * Flow command of the 0xB2 frame. The ordinal is the action code sent on the wire.
 */
enum class CalibrationMode {
    INSTALL,
    CALIBRATE,
    START,
    PAUSE,
    RESUME,
    END;

    val code: Int get() = ordinal
}
