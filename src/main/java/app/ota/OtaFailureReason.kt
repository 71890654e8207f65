package app.ota

/**
 * Why an upgrade failed, as far as H5 needs to know to offer a retry.
 */
enum class OtaFailureReason {
    DownloadNetwork,
    DownloadPackage,
    BleDisconnected,
    OutcomeUnconfirmed,
}
