package app.login

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.imagepicker.ImagePicker
import com.valvivio.novuto.media.MicPermissionActivity
import kotlinx.coroutines.CompletableDeferred

/**
 * Ensures RECORD_AUDIO permission is granted, opening MicPermissionActivity if needed.
 * Returns true if permission is already granted, otherwise the result delivered through the pending deferred.
 */
suspend fun <T : PermissionHost> T.RecordAudioPermissionContinuation(): Any? {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        return true
    }
    // Cancel any pending permission request
    ImagePicker.cameraLocal?.cancel()
    // Create a new CompletableDeferred to wait for the permission result
    val deferred = CompletableDeferred<Boolean>()
    ImagePicker.cameraLocal = deferred
    // Launch MicPermissionActivity to request the permission
    context.startActivity(Intent(context, MicPermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    // Wait until the permission result is delivered
    return deferred.await()
}
