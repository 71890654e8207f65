package com.valvivio.novuto.ble

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.calibration.BindAccessPolicy
import app.calibration.BlePermissionAction
import app.dialog.DialogFactory
import com.valvivio.novuto.R

class BlePermissionActivity : ComponentActivity() {

    /**
     * onResume runs again after the system permission dialog closes. This flag stops the request
     * from being launched a second time.
     */
    private var requestedOnce = false

    companion object {
        private fun requiredPermissions(): List<String> = buildList {
            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31 (S). Location is
            // requested on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val denied = requiredPermissions().filter { grants[it] != true }
            // A denial with no rationale left to show is final: the dialog offers the app settings,
            // and the result stays pending until this screen closes (onDestroy answers false).
            if (denied.isNotEmpty() && denied.none { shouldShowRequestPermissionRationale(it) }) {
                DialogFactory.show(this, R.string.scan_permission_title, R.string.scan_permission_message,
                    R.string.scan_permission_go_settings, BlePermissionAction(this, 1), BlePermissionAction(this, 0))
            } else {
                BindAccessPolicy.lastResult?.complete(denied.isEmpty())
                finish()
            }
        }

    override fun onResume() {
        super.onResume()
        if (requestedOnce) return
        requestedOnce = true
        val permissions = requiredPermissions()
        if (permissions.isEmpty()) {
            BindAccessPolicy.lastResult?.complete(true)
            finish()
            return
        }
        requestPermissionLauncher.launch(permissions.toTypedArray())
    }

    override fun onDestroy() {
        // A waiter still pending when this screen goes away for good (not a configuration change)
        // receives false. The slot is then
        // cleared so a later request starts fresh.
        val result = BindAccessPolicy.lastResult
        if (result != null && !isChangingConfigurations) {
            if (!result.isCompleted) {
                result.complete(false)
            }
            BindAccessPolicy.lastResult = null
        }
        super.onDestroy()
    }
}
