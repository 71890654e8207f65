package app.ota

/**
 * Outcome of one OTA frame sent to the device.
 */
enum class OtaResponse {
    Accepted,
    Rejected,
    Invalid,
    TimeoutOrDisconnected,
    Cancelled,
}
