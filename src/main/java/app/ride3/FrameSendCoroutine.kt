/*
 * Suspends on owner.connectDevice for the device and returns its result.
 */
package app.ride3

suspend fun frameSendCoroutine(owner: BleHeartbeatManager, device: RideDevice) =
    owner.connectDevice(device)
