package app.ota

/**
 * State of a firmware upgrade as reported to H5, from the download through the BLE transfer to
 * the device's reboot. DownloadProgress, TransferProgress and FailedResult (Java and Kotlin classes,
 * so the interface is not sealed) carry data; the rest are fixed phases.
 */
interface DownloadStatus {
    /** One line for the OTA log. */
    fun describePhase(): String = toString()

    data object Idle : DownloadStatus

    /** The start frame was sent; the device is checking the request. */
    data object Checking : DownloadStatus

    data object Preparing : DownloadStatus

    /** All chunks were sent; the device is verifying the image. */
    data object Finalizing : DownloadStatus

    data object Completed : DownloadStatus

    data object AlreadyCurrent : DownloadStatus

    data object OtaDownloadCancelled : DownloadStatus

    /** The device accepted the image but was not seen to reboot and reconnect. */
    data object OutcomeUnconfirmed : DownloadStatus
}
