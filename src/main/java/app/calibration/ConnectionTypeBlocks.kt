package app.calibration

import com.valvivio.novuto.ble.ConnectionTypeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The type of ConnectionTypeActivity's companion object, as ConnectionTypeClickListener reads it. */
interface ConnectionTypeCompanion

/**
 * The connection type screen's connect job: the QR bind (ConnectionAltBlock) while it runs. The
 * back button cancels it under [connectLock] before the screen closes.
 */
object BleSessionHolder {
    @JvmField
    val connectLock = Any()

    @JvmField
    var connectJob: Job? = null
}

/**
 * The BLE button's work (ConnectionTypeClickListener action 1): permission, Bluetooth and location
 * are checked before the scan screen opens. The button is usable again once the checks are done.
 */
class ConnectionLaunchBlock(private val activity: ConnectionTypeActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            ConnectionTypeBlePermissionCheck(activity)()
        } finally {
            activity.connecting = false
        }
    }
}

/** The QR button's work: the scanned code is bound (ConnectionScanCoroutine), as the connect job. */
class ConnectionAltBlock(private val activity: ConnectionTypeActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val job = scope.coroutineContext[Job]
        synchronized(BleSessionHolder.connectLock) { BleSessionHolder.connectJob = job }
        try {
            activity.ConnectionScanCoroutine()
        } finally {
            synchronized(BleSessionHolder.connectLock) {
                if (BleSessionHolder.connectJob === job) BleSessionHolder.connectJob = null
            }
        }
    }
}
