/*
 * Checks the ride-start parameters, packs them into an 8-byte 0xB2 frame and sends it through the
 * heartbeat manager. START and RESUME are sent while holding queryLock, and only when the
 * manager's mode is IDLE. This keeps them from overlapping a Flash request. Other actions skip the
 * lock.
 */
package app.ride3

import kotlinx.coroutines.sync.withLock
import scooter.link.RideFrame

class StartRideAction(
    private val format: Int,
    private val dataMode: Int,
    private val rideOrder: Int,
    private val vehicleType: Int,
    private val action: CalibrationMode,
    private val ride: BleHeartbeatManager,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        require(format in 0..1) { "format must be 0 (wide) or 1 (precise)" }
        require(dataMode in 0..1) { "dataMode must be 0 (raw with action) or 1 (action only)" }
        require(rideOrder >= 0) { "rideOrder must be non-negative" }
        require(vehicleType in 0..1) { "vehicleType must be 0 (road) or 1 (mountain)" }
        // rideOrder is written little-endian in four bytes, so 258 becomes 02 01 00 00. Each other
        // field takes one byte.
        val payload = byteArrayOf(
            action.code.toByte(),
            format.toByte(),
            rideOrder.toByte(),
            (rideOrder ushr 8).toByte(),
            (rideOrder ushr 16).toByte(),
            (rideOrder ushr 24).toByte(),
            dataMode.toByte(),
            vehicleType.toByte(),
        )
        // The mode check runs inside the lock so that the mode cannot change between the check and
        // the send.
        if (action in listOf(CalibrationMode.START, CalibrationMode.RESUME)) {
            ride.queryLock.withLock {
                check(ride.mode == HeartbeatMode.IDLE) {
                    "Cannot start or resume a ride during a Flash request"
                }
                ride.sendFrame(RideFrame(0xB2, payload))
            }
        } else {
            ride.sendFrame(RideFrame(0xB2, payload))
        }
    }
}
