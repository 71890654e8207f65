package app.ride3

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import scooter.link.RideFrame

/**
 * The BLE link to the ride device, as the heartbeat client uses it. Implemented by
 * bluetooth2.RideBleManager.
 */
interface Connection {
    val bluetoothEnabledFlow: StateFlow<Boolean>
    val connectionStateFlow: StateFlow<ConnectionState>

    /** Frames received outside OTA and Flash transfers. */
    val frames: Flow<RideFrame>

    /** Frames received while a Flash transfer is active. */
    val flashQueue: Flow<FlashTransportFrame>
    val otaActive: Boolean
    var flashActive: Boolean

    /** Connects and suspends until the link is up; throws if the attempt fails. */
    suspend fun connect(device: RideDevice)

    fun disconnectDevice()

    suspend fun writeFrame(frame: RideFrame, isOta: Boolean)
}

/** What a connect session sees of the link: each change of its state. */
val Connection.events: Flow<ConnectionState> get() = connectionStateFlow
