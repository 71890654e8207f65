/*
 * Requests fine and coarse location permission once and tells
 * PermissionResultHolder.cachedInstance whether at least one was granted. The launcher callback
 * completes and clears the holder, then finishes. If the activity is destroyed for good without a
 * result, onDestroy completes the holder with false. A configuration change skips that fallback,
 * so the request stays pending across recreation.
 */
package com.valvivio.novuto.location

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import permission.PermissionResultHolder

class LocationPermissionActivity : ComponentActivity() {

    /**
     * Stops onResume from launching the request again when the activity resumes after the
     * permission dialog closes.
     */
    private var permissionRequested = false

    /**
     * any { it } means granting only coarse location still reports true.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            PermissionResultHolder.cachedInstance?.complete(permissions.values.any { it })
            PermissionResultHolder.cachedInstance = null
            finish()
        }

    override fun onDestroy() {
        if (!isChangingConfigurations) PermissionResultHolder.cachedInstance?.let { cached ->
            if (!cached.isCompleted) {
                cached.complete(false)
            }
            PermissionResultHolder.cachedInstance = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (permissionRequested) return
        permissionRequested = true
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }
}
