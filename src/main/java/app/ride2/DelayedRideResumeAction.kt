/*
 * Waits three seconds, then resends the ride state machine's RESUME once if the given session is
 * still the live one and no first frame has arrived yet. The check and the resend both run inside
 * the client's runSerialized block.
 */
package app.ride2

import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import com.valvivio.novuto.core.data.telemetry.RideSessionEntity
import kotlinx.coroutines.delay

internal class DelayedRideResumeAction(
    private val manager: RideSessionController,
    private val rideSession: RideSessionEntity,
) {

    suspend operator fun invoke() {
        delay(3_000L)
        (manager.bleClient as BleHeartbeatManager).runSerialized {
            val rideStateMachine = manager.rideStateMachine
            // current stays null unless the state machine is ACTIVE.
            val current = (rideStateMachine.state == DeviceState.ACTIVE)
                .takeIf { it }
                ?.let { rideStateMachine.session }
            // All four must hold: same businessId, connected, no transfer in progress, and still
            // no first frame.
            val shouldResume = current?.businessId == rideSession.businessId &&
                manager.bleClient.connectionStateFlow.value == ConnectionState.CONNECTED &&
                !(manager.bleClient as BleHeartbeatManager).transferActiveFlow.value &&
                !manager.firstFrameReceived
            if (shouldResume) {
                manager.flowLogger.log(
                    "仪表盘数据 | 首帧 A3 等待超时，补发一次 RESUME flow | " +
                        "rideOrder=${rideSession.deviceOrder}"
                )
                manager.rideStateMachine.resendResume()
            }
        }
    }
}
