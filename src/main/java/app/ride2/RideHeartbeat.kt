/*
 * Holds the Bluetooth heartbeat's shared flags and its coroutine scope, along with two sign-in
 * transitions for the saved device. Construction marks the heartbeat running and starts
 * CombinedFlowCollectionAction on an IO scope. HeartbeatLifecycleObserver later launches into that
 * same scope. disableAutoReconnect turns reconnecting off, disconnects and forgets the saved
 * device, while reconnectAfterLogin reconnects to a stored device unless one is already connected.
 */
package app.ride2

import android.util.Log
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.data.auth.AuthSessionGate
import app.ride3.BleClient
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionAction
import app.ride3.ConnectionState
import app.ride3.ConnectionTrigger
import app.ride3.DeviceStorage
import app.ride3.DeviceStore
import app.ride3.EventSink
import app.ride3.LogStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The heartbeat's name in its steps (ForegroundReconnectAction, CombinedFlowCollectionAction). */
typealias RideBleHeartbeat = RideHeartbeat

class RideHeartbeat(
    authDataStore: AuthDataStore,
    private val authGate: AuthSessionGate?,
    val bleClient: BleClient,
    private val deviceStore: DeviceStore,
    private val connectionLogger: EventSink,
) {
    internal val session = authDataStore.getSession()

    /** Routes each session update (PreferenceFlowMapper kind 2), at the time [clock] reads. */
    val router: AuthSessionGate get() = authGate!!
    val clock: () -> Long = System::currentTimeMillis
    private val coroutineScope: () -> Any? = SwitchedSupplier(0)

    /**
     * These flags are volatile because coroutines on the IO dispatcher and lifecycle callbacks
     * read and write them from different threads.
     */
    @Volatile
    var running = false

    @Volatile
    var heartbeatEnabled = false

    @Volatile
    var heartbeatJob: CoroutineScope? = null

    init {
        // From the start, the heartbeat follows the sign-in state (CombinedFlowCollectionAction);
        // the foreground reconnect (HeartbeatLifecycleObserver) runs in the same scope.
        running = true
        // With a SupervisorJob, one failing child does not cancel the scope or the other jobs in
        // it.
        heartbeatJob = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope ->
            scope.launch { CombinedFlowCollectionAction(this@RideHeartbeat)() }
        }
    }

    suspend fun disableAutoReconnect() {
        with(bleClient as BleHeartbeatManager) {
            // The reconnect flags are cleared before reconnectJob is cancelled.
            armed = false
            Log.d("RideBleHeartbeat", "general auto reconnect disabled")
            autoReconnecting = false
            reconnectJob?.cancel(null)

            // Disconnects only when the state is not already DISCONNECTED, tagging the disconnect
            // as LOGOUT. Afterwards, the saved address, name and instance id are removed with an
            // asynchronous apply.
            if (connectionStateFlow.value != ConnectionState.DISCONNECTED) {
                bleClient.disconnectDevice(ConnectionTrigger.LOGOUT)
            }

            (deviceStore as DeviceStorage)
                .preferences
                .edit()
                .remove("device_address")
                .remove("device_name")
                .remove("device_instance_id")
                .apply()
        }
    }

    suspend fun reconnectAfterLogin() {
        val existingDevice = (deviceStore as DeviceStorage).loadDevice()
        // With no stored device, there is nothing to reconnect to.
        if (existingDevice == null) return

        val bleClient = bleClient as BleHeartbeatManager
        // When already connected, no reconnect is made and nothing is logged.
        if (bleClient.connectionStateFlow.value == ConnectionState.CONNECTED) return

        connectionLogger.log("首页", ConnectionAction.RECONNECT, LogStatus.STARTED, "登录后自动回连")
        bleClient.reconnectIfNeeded()
    }
}
