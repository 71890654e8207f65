package app.ota

/**
 * Status byte of the device's reply to an OTA frame.
 */
enum class OtaStatus {
    SUCCESS,
    FAILURE,
    ALREADY_CURRENT,
}
