package app.calibration

import android.content.Intent
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.ConnectionTypeActivity
import com.valvivio.novuto.ble.QrScanActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

suspend fun ConnectionTypeActivity.ConnectionScanCoroutine() {
    try {
        // 1) Prepare before scanning QR
        prepareScan()

        // 2) Create deferred result and store in holder before starting scanner
        val deferred = CompletableDeferred<String>()
        // The deferred is published under the holder lock before the QR screen starts, so that
        // screen can find it as soon as it opens.
        synchronized(BindAccessPolicy.lock) {
            BindAccessPolicy.pendingScan = deferred
        }

        // 3) Start QR screen
        val intent = Intent(this, QrScanActivity::class.java)
        startActivity(intent)

        // 4) Reset connecting state
        this.connecting = false

        // 5) Wait for the scanned value from QR screen and normalize it
        val result = runCatching {
            // Blank or whitespace-only scans fail the check here, so they take the error path
            // instead of being bound.
            deferred.await().trim().also {
                check(it.isNotEmpty()) { getString(R.string.error_qr_empty) }
            }
        }

        // 6) Strip the link prefix and bind the scanned device
        result.onSuccess { raw ->
            val value = raw.trim()
            val normalized = when {
                value.startsWith("sample://device/", ignoreCase = true) ->
                    value.substring("sample://device/".length)
                value.startsWith("sample://device?t=", ignoreCase = true) ->
                    value.substring("sample://device?t=".length)
                else -> value
            }.trim()
            bindQrDevice(normalized)
        }

        // 7) If scan failed, distinguish between Bluetooth off and generic errors
        result.exceptionOrNull()?.let { ex ->
            if (ex is CancellationException) return@let

            // When Bluetooth is off, that message replaces the exception's own message.
            if (!client.isBluetoothEnabled()) {
                showBluetoothDisabled()
            } else {
                showError(ex.message ?: getString(R.string.err_generic))
            }
        }
    } catch (e: ConnectionFlowException) {
        showError(e.message ?: getString(R.string.err_connection_failed))
    } finally {
        // 8) Always leave Activity in non-scanning state if not finishing
        if (!isFinishing) {
            connecting = false
        }
    }
}
