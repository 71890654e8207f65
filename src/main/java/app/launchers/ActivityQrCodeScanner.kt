package app.launchers

import android.content.Context
import android.content.Intent
import app.calibration.BindAccessPolicy
import app.launch.QrCodeScanner
import com.valvivio.novuto.ble.QrScanActivity
import kotlinx.coroutines.CompletableDeferred

/**
 * Opens QrScanActivity and suspends until it hands back the scanned text. A scan already waiting
 * is shared instead of opening a second screen; closing the screen cancels the wait.
 */
class ActivityQrCodeScanner(private val context: Context) : QrCodeScanner {
    override suspend fun scanQr(): String {
        val deferred: CompletableDeferred<String>
        val launch: Boolean
        synchronized(BindAccessPolicy.lock) {
            val pending = BindAccessPolicy.pendingScan
            if (pending != null && pending.isActive) {
                deferred = pending
                launch = false
            } else {
                deferred = CompletableDeferred()
                BindAccessPolicy.pendingScan = deferred
                launch = true
            }
        }
        if (launch) {
            context.startActivity(
                Intent(context, QrScanActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        try {
            return deferred.await()
        } finally {
            synchronized(BindAccessPolicy.lock) {
                if (BindAccessPolicy.pendingScan === deferred) BindAccessPolicy.pendingScan = null
            }
        }
    }
}
