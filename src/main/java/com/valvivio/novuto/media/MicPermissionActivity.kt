/*
 * Requests RECORD_AUDIO once and reports the answer to ImagePickerResultHolder.pendingMicResult.
 * The launcher callback completes and clears the holder. If the activity is destroyed for good
 * first, onDestroy completes the holder with false. A configuration change leaves the request
 * pending.
 */
package com.valvivio.novuto.media

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import picker.ImagePickerResultHolder

class MicPermissionActivity : ComponentActivity() {

    /**
     * Stops onResume from launching the request again when the activity resumes after the
     * permission dialog.
     */
    private var permissionRequested = false

    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            ImagePickerResultHolder.pendingMicResult?.complete(granted)
            ImagePickerResultHolder.pendingMicResult = null
            finish()
        }

    override fun onDestroy() {
        if (!isChangingConfigurations) ImagePickerResultHolder.pendingMicResult?.let { pending ->
            if (!pending.isCompleted) {
                pending.complete(false)
            }
            ImagePickerResultHolder.pendingMicResult = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (permissionRequested) return
        permissionRequested = true
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
