/*
 * Sends a calibration stop frame with command byte 0xB8 and a one-byte status, refusing any status
 * other than 0 or 1.
 */
package app.ride3

import scooter.link.RideFrame

class CalibrationStopCommand(
    private val ride: BleHeartbeatManager,
    private val stopStatus: Int,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        require(stopStatus in 0..1) { "Calibration stop status must be 0 (installation) or 1 (posture)" }
        ride.sendFrame(RideFrame(0xB8, byteArrayOf(stopStatus.toByte())))
    }
}
