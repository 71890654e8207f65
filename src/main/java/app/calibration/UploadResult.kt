package app.calibration

/** The outcome of binding a scanned device: go on to the device page, or disconnect and stay. */
enum class UploadResult {
    COMPLETE,
    DISCONNECT_AND_STAY,
}
