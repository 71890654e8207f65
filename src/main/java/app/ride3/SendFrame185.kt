/*
 * Sends a frame with command byte 0xB9 and an empty payload.
 */
package app.ride3

import scooter.link.RideFrame

internal suspend fun BleHeartbeatManager.sendFrame185() {
    sendFrame(RideFrame(0xB9, ByteArray(0)))
}
