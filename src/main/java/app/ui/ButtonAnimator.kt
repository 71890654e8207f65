package app.ui

import app.common.BadgeState
import app.ride3.ConnectionState

/** The ride dashboard's status badge state. */
object ButtonAnimator {
    /**
     * During a ride ([rideRunning], ACTIVE or PAUSED) with a bound device that is not connected,
     * the badge can be tapped to connect it; it shows progress while [connecting] (a tap's
     * connect) or while the link itself is connecting.
     */
    fun chartStateFor(hasDevice: Boolean, rideRunning: Boolean, connection: ConnectionState, connecting: Boolean): BadgeState =
        BadgeState(
            enabled = hasDevice && rideRunning && connection != ConnectionState.CONNECTED,
            inProgress = connecting || connection == ConnectionState.CONNECTING || connection == ConnectionState.RECONNECTING,
        )
}
