/*
 * Restores the session, clears the state machine's session, then publishes IDLE, in that order.
 */
package app.ride2

class RideSessionIdleJob(
    private val session: RideSessionController
) {
    suspend operator fun invoke() {
        session.ensureSessionRestored()
        session.rideStateMachine.clearSession()
        session.publishRideState(DeviceState.IDLE)
    }
}
