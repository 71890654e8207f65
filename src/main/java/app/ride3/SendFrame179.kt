/*
 * Sends a frame with command byte 0xB3 and an empty payload.
 */
package app.ride3

import scooter.link.RideFrame

internal suspend fun BleHeartbeatManager.sendFrame179() {
    sendFrame(RideFrame(0xB3, ByteArray(0)))
}
