package app.calibration

/** How a scan starts: at once, or after dropping the current connection. */
enum class ScanStartMode {
    DISCONNECT_THEN_SCAN,
    START_SCAN,
}
