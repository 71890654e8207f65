/*
 * Uploads the device's pending ride orders to the backend while the BLE link stays connected. Each
 * CONNECTED state seen through DeviceStateWatcher starts syncWhileConnected, which repeats
 * syncPendingOrders every 300_000 ms. A cycle starts a reply collector, runs the serialized
 * ConnectionGate step, waits for PendingOrders, rechecks the connection and telemetryLogger, then
 * posts the orders under the stored device name.
 */
package app.ride2

import android.util.Log
import app.api.RideFinishApi as RideApi
import app.ride3.BleClient
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import app.ride3.DeviceStorage
import app.ride3.DeviceStore
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import com.valvivio.novuto.core.network.dto.DevicePendingOrdersSyncRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class PendingOrdersSync(
    val bleClient: BleClient,
    private val deviceStore: DeviceStore,
    private val rideApi: RideApi,
    telemetryDao: TelemetryDao,
) {
    internal val telemetryLogger = ActiveSessionCheck(dao = telemetryDao)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var started = false

    /** Syncs the device's pending orders each time it connects (DeviceStateWatcher). */
    suspend fun sync() = DeviceStateWatcher(this).watch()

    suspend fun syncWhileConnected() {
        // The state is re-read on each pass, so a disconnect ends the loop at its next check; a
        // false result from a transport failure ends it at once.
        while ((bleClient as BleHeartbeatManager).connectionStateFlow.value == ConnectionState.CONNECTED) {
            if (!syncPendingOrders()) break
            delay(300_000L)
        }
    }

    private suspend fun syncPendingOrders(): Boolean {
        // A true result from telemetryLogger skips this cycle but keeps the loop running.
        if (telemetryLogger()) return true
        // With no stored device or a blank name nothing is sent, and the loop keeps running.
        val deviceId = (deviceStore as DeviceStorage).loadDevice()?.name?.takeIf { it.isNotBlank() } ?: return true
        // The collector starts before the serialized step so that a reply sent during that step is
        // already being collected.
        val pending = scope.async { PendingOrdersFetcher(this@PendingOrdersSync).fetch() }
        try {
            try {
                (bleClient as BleHeartbeatManager).runSerialized { ConnectionGate(this, pending)() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("PendingOrdersSync", "pending orders query aborted by transport failure", e)
                return false
            }
            // Null after 10_000 ms without a reply; the cycle counts as done and the loop waits
            // for the next one.
            val orders = withTimeoutOrNull(10_000L) { pending.await() } ?: return true
            if ((bleClient as BleHeartbeatManager).connectionStateFlow.value != ConnectionState.CONNECTED) {
                return true
            }
            if (telemetryLogger()) return true
            try {
                val response = rideApi.syncDevicePendingOrders(DevicePendingOrdersSyncRequest(deviceId, orders.rideOrders))
                check(response.isSuccess) { "syncPendingOrders failed: code=${response.code}" }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Upload failures are dropped; the next cycle sends the orders again.
            }
            return true
        } finally {
            // Cancels the collector on every exit path, including timeouts and early returns.
            pending.cancel()
        }
    }

    companion object {
        val activeRideStates = setOf(
            "starting",
            "active",
            "paused",
            "active_recovery_pending",
            "paused_recovery_pending",
            "finishing",
        )
    }
}
