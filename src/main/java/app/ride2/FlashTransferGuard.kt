/*
 * Pauses a ride session: throws IllegalStateException while a flash transfer is active, otherwise
 * restores then clears the session and sets paused under rideMutex.
 */
package app.ride2

import app.ride3.BleHeartbeatManager
import kotlinx.coroutines.sync.withLock

class FlashTransferGuard(private val flashHost: RideSessionController) {

    suspend operator fun invoke() {
        check((flashHost.bleClient as BleHeartbeatManager).transferActiveFlow.value.not()) { "Device Flash transfer is active" }
        flashHost.ensureSessionRestored()
        flashHost.rideStateMachine.clearSession()
        flashHost.rideMutex.withLock { flashHost.metricsAccumulator.paused = true }
    }
}
