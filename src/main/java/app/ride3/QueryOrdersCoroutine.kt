/*
 * Sends command 0x00B6 with an empty payload through the owner's sendFrame.
 */
package app.ride3

import scooter.link.RideFrame

suspend fun queryOrdersCoroutine(owner: BleHeartbeatManager) {
    owner.sendFrame(RideFrame(0x00B6, ByteArray(0)))
}
