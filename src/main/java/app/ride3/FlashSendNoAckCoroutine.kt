/*
 * Passes a raw frame to handleIncomingFrame with flag false, via runInBackground.
 */
package app.ride3

import scooter.link.RideFrame

suspend fun flashSendNoAckCoroutine(owner: BleHeartbeatManager, frame: RideFrame) {
    owner.runInBackground { owner.handleIncomingFrame(frame, false) }
}
