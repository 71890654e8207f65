package app.ride3

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's client of the ride device: connection, device status from the heartbeat, and the
 * commands of the ride and Flash flows. Implemented by [BleHeartbeatManager].
 */
interface BleClient {
    val connectionState: StateFlow<ConnectionState>
    val connectionStateFlow: StateFlow<ConnectionState>
    val installationFlag: StateFlow<Int?>
    val postureFlag: StateFlow<Int?>
    val vehicleTypeFlow: StateFlow<Int?>
    val messages: SharedFlow<Any>
    val userDisconnected: Boolean

    fun isBluetoothEnabled(): Boolean

    /** Whether the link to the ride device is up now. */
    fun isConnected(): Boolean = connectionState.value == ConnectionState.CONNECTED

    suspend fun connectDevice(device: RideDevice)

    suspend fun disconnectDevice(request: ConnectionTrigger)

    suspend fun isConnectedTo(device: RideDevice): Boolean

    suspend fun awaitPreviousDisconnect()

    fun reconnectIfNeeded()

    fun startAutoReconnect(device: RideDevice)

    fun resetSession()

    suspend fun queryDeviceState()

    suspend fun requestFlashStatus(action: Int)

    suspend fun sendB2Flow(command: CalibrationMode, format: Int, rideOrder: Int, dataMode: Int, vehicleType: Int)

    suspend fun finishQuery()

    /**
     * Runs a GATT operation; a failure is logged and published as an ErrorState before it is
     * rethrown. [label] names the operation in the log.
     */
    suspend fun <T> runGattOperation(label: String? = null, block: suspend () -> T): T
}

/** A GATT operation on the client's link: [block] gets the link to the ride device. */
suspend fun <T> BleClient.runGattOperation(label: String?, block: suspend (Connection) -> T): T =
    runGattOperation(label) { block((this as BleHeartbeatManager).service) }
