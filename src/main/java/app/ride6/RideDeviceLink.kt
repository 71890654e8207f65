package app.ride6

import app.ride2.RideSessionController
import app.ride3.ConnectionState
import app.ride3.RideDevice

/** The ride device as the riding screen sees it: the one found nearby, else the bound one. */
class RideDeviceManager(private val session: RideSessionController) {
    fun currentDevice(): RideDevice? = session.deviceInfoState.value ?: session.deviceStore.loadDevice()

    /** Connected and installation-calibrated: the device can ride along. */
    fun checkReady(): Boolean =
        session.connectionStateProvider.value == ConnectionState.CONNECTED && session.postureStateFlow.value == 2
}

/** The device line of the riding screen: which device, whether a ride runs, and its link. */
data class DeviceLinkInfo(
    val device: RideDevice?,
    val riding: Boolean,
    val connection: ConnectionState,
    val restoring: Boolean,
)

object NavHierarchy {
    fun buildRouteInfo(device: RideDevice?, riding: Boolean, connection: ConnectionState, restoring: Boolean): DeviceLinkInfo =
        DeviceLinkInfo(device, riding, connection, restoring)
}

/** Whether the ride control state keeps the device's heartbeat idle (no ride running). */
object HeartbeatMode {
    fun isIdle(control: RideStatus): Boolean = control == RideStatus.READY_TO_START || control == RideStatus.STOPPING
}
