/*
 * Passes the wrapped frame to handleIncomingFrame with flag true, via runInBackground.
 */
package app.ride3

suspend fun flashSendCoroutine(owner: BleHeartbeatManager, frame: FlashTransportFrame) {
    owner.runInBackground { owner.handleIncomingFrame(frame.frame, true) }
}
