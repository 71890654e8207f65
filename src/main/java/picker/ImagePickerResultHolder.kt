package picker

import android.net.Uri
import kotlinx.coroutines.CompletableDeferred

/**
 * Results handed from the media activities back to the bridge call that started them. Each slot
 * holds the deferred of the one request in flight; the activity completes it and clears the slot.
 */
object ImagePickerResultHolder {
    /** Album pick (AlbumPickActivity): the chosen image URIs, empty when left without confirming. */
    @Volatile
    var pendingResult: CompletableDeferred<List<Uri>>? = null

    /** Camera capture (CameraCaptureActivity): the photo's URI, or null when none was taken. */
    @Volatile
    var pendingCameraResult: CompletableDeferred<Uri?>? = null

    /** Microphone permission (MicPermissionActivity): whether RECORD_AUDIO was granted. */
    @Volatile
    var pendingMicResult: CompletableDeferred<Boolean>? = null
}
