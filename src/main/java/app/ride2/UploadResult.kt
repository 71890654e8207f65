package app.ride2

/** Outcome of uploading a device's flash telemetry: failures counts the rows not accepted. */
data class UploadResult(
    val success: Boolean,
    val failures: Int,
)
