/*
 * Sends a frame with command byte 0xB7 and an empty payload.
 */
package app.ride3

import scooter.link.RideFrame

internal suspend fun BleHeartbeatManager.sendFrame183() {
    sendFrame(RideFrame(0xB7, ByteArray(0)))
}
