/*
 * Takes one photo with the system camera and passes its file URI, or null, to
 * ImagePickerResultHolder.pendingCameraResult. On a fresh start it checks the CAMERA permission
 * and requests it first if needed; a denial completes with null. openCamera creates a timestamped
 * JPEG in cacheDir and shares it through the app's FileProvider. On success, the TakePicture
 * callback completes with that file's URI. The file path is saved across recreation because the
 * callback may reach a new instance.
 */
package com.valvivio.novuto.media

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import picker.ImagePickerResultHolder

class CameraCaptureActivity : ComponentActivity() {

    /**
     * Set by openCamera and restored from the saved state; the capture callback reads it to build
     * the result.
     */
    private var photoFile: File? = null

    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                openCamera()
            } else {
                ImagePickerResultHolder.pendingCameraResult?.complete(null)
                ImagePickerResultHolder.pendingCameraResult = null
                finish()
            }
        }

    private val takePictureLauncher: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val uri = if (success) Uri.fromFile(photoFile) else null
            ImagePickerResultHolder.pendingCameraResult?.complete(uri)
            ImagePickerResultHolder.pendingCameraResult = null
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // A pending permission or capture request delivers its result to this instance.
            photoFile = savedInstanceState.getString("photo_path")?.let { File(it) }
            return
        }
        val hasPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            openCamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun openCamera() {
        // The millisecond timestamp gives each capture its own name, in the form
        // camera_<millis>.jpg.
        val file = File(cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        photoFile = file
        // The authority is the package name plus ".fileprovider". getUriForFile throws if no
        // provider with that authority is set up to cover cacheDir.
        val uri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )
        takePictureLauncher.launch(uri)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only set once openCamera has run; before that, nothing is saved and photoFile stays null
        // after recreation.
        photoFile?.let { outState.putString("photo_path", it.absolutePath) }
    }

    override fun onDestroy() {
        // Destroyed for good without a capture result means the caller gets null.
        ImagePickerResultHolder.pendingCameraResult?.let { pending ->
            if (!pending.isCompleted && !isChangingConfigurations) {
                pending.complete(null)
                ImagePickerResultHolder.pendingCameraResult = null
            }
        }
        super.onDestroy()
    }
}
