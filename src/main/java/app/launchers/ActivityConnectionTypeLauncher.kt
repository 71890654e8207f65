/*
 * Opens the connection-type screen at most once per pending wait, sharing one CompletableDeferred
 * kept in DeviceDiffCallback.pendingDevice under DeviceDiffCallback.lock. Only the caller that
 * installs the deferred starts the activity, and all callers await the same one. A null result
 * becomes a cancellation, and each caller clears the slot on exit if it still holds its deferred.
 */
package app.launchers

import android.content.Context
import android.content.Intent
import app.calibration.DeviceDiffCallback
import app.launch.ConnectionTypeLauncher
import app.ride3.RideDevice
import com.valvivio.novuto.ble.ConnectionTypeActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred

/**
 * Opens ConnectionTypeActivity and suspends until a device has been connected and bound there.
 * Leaving the screens without a device completes the wait with null, which cancels this call.
 */
class ActivityConnectionTypeLauncher(private val context: Context) : ConnectionTypeLauncher {
    override suspend fun runConnectionType(): RideDevice {
        val deferred: CompletableDeferred<RideDevice?>
        val launch: Boolean
        synchronized(DeviceDiffCallback.lock) {
            val pending = DeviceDiffCallback.pendingDevice
            // A deferred that is already completed is not active, so it is replaced and the screen
            // is opened again.
            if (pending != null && pending.isActive) {
                deferred = pending
                launch = false
            } else {
                deferred = CompletableDeferred()
                DeviceDiffCallback.pendingDevice = deferred
                launch = true
            }
        }
        if (launch) {
            context.startActivity(
                Intent(context, ConnectionTypeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        try {
            // Throwing CancellationException makes the caller's coroutine end as cancelled rather
            // than failed when no device was connected.
            return deferred.await() ?: throw CancellationException("no device was connected")
        } finally {
            // Clears the slot only if it still holds this same deferred, so a newer wait installed
            // by a later call is kept. This runs after a device, a null result or a cancellation
            // alike.
            synchronized(DeviceDiffCallback.lock) {
                if (DeviceDiffCallback.pendingDevice === deferred) DeviceDiffCallback.pendingDevice = null
            }
        }
    }
}
