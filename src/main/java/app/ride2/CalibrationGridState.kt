package app.ride2

/** What the failed reconnect overlay offers: open the device page, or ride on without it. */
enum class CalibrationGridState {
    OPEN_DEVICE_DETAIL,
    CONTINUE_WITHOUT_DEVICE,
}
