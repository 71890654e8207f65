/*
 * Routes BLE flow values into the sampler's calibration state, with the mode picking the handling.
 * Mode 0 takes connection states and clears any pending calibration action on loss of connection.
 * Every other mode takes BLE events and passes heartbeats on to updateCalibrationState.
 */
package app.ride2

import app.ride3.BleEvent
import app.ride3.ConnectionState
import app.ride3.DeviceMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import scooter.link.Heartbeat

internal class DeviceStateCollector(
    private val mode: Int,
    private val owner: LuminanceSampler,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (this.mode) {
            0 -> {
                // Unchecked cast: a value that is not a ConnectionState throws ClassCastException.
                handleConnectionState(value as ConnectionState)
            }

            else -> {
                // Safe casts, so events that are not heartbeat messages are silently ignored.
                val bleEvent = value as? BleEvent
                val deviceMessage = (bleEvent as? DeviceMessage)?.message
                val heartbeat = deviceMessage as? Heartbeat
                if (heartbeat != null) {
                    owner.updateCalibrationState(heartbeat)
                }
            }
        }
    }

    private suspend fun handleConnectionState(state: ConnectionState) {
        // Only a state other than CONNECTED resets pendingAction to NONE, and it does so under the
        // owner's mutex.
        if (state == ConnectionState.CONNECTED) {
            return
        }
        owner.mutex.withLock {
            owner.pendingAction.value = CalibrationAction.NONE
        }
    }
}
