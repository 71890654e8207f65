package app.ota

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads and verifies the firmware of [request] into the cache, off the main thread. [cancelCheck]
 * is polled while downloading; [progress] receives the bytes done and the declared total.
 */
suspend fun OtaContext.downloadFirmware(
    request: FirmwareDownloadRequest,
    cancelCheck: () -> Boolean,
    progress: (Long, Long) -> Unit,
): File = withContext(Dispatchers.IO) {
    FirmwareDownloadCoroutine(request, this@downloadFirmware, cancelCheck, progress)()
}
