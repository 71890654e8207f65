/*
 * Opens the calibration screen at most once per pending wait, with callers sharing one
 * CompletableDeferred kept in BindAccessPolicy.resultSink. Under BindAccessPolicy.lock, a caller
 * either joins an active deferred or installs a new one, and only the installer starts the
 * activity. Every caller then awaits the same deferred.
 */
package app.launchers

import android.content.Context
import android.content.Intent
import app.calibration.BindAccessPolicy
import app.launch.CalibrationLauncher
import com.valvivio.novuto.ble.CalibrationActivity
import kotlinx.coroutines.CompletableDeferred

/**
 * Opens CalibrationActivity and suspends until that screen closes (it completes
 * BindAccessPolicy.resultSink in onDestroy).
 */
class ActivityCalibrationLauncher(private val context: Context) : CalibrationLauncher {
    override suspend fun runCalibration() {
        val deferred: CompletableDeferred<Unit>
        val launch: Boolean
        synchronized(BindAccessPolicy.lock) {
            val pending = BindAccessPolicy.resultSink
            // For example, if two calls overlap, the first installs and launches while the second
            // finds the deferred active and only waits. A completed deferred is not active, so a
            // later call replaces it and opens the screen again.
            if (pending != null && pending.isActive) {
                deferred = pending
                launch = false
            } else {
                deferred = CompletableDeferred()
                BindAccessPolicy.resultSink = deferred
                launch = true
            }
        }
        // The start happens outside the lock, and FLAG_ACTIVITY_NEW_TASK lets it work from a
        // non-Activity context.
        if (launch) {
            context.startActivity(
                Intent(context, CalibrationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // Cancelling one caller ends only its own await; the shared deferred stays pending for the
        // others.
        deferred.await()
    }
}
