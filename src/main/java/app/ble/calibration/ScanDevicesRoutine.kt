/*
 * Collects scan events until recordScannedDevice returns false, filling devices as it goes.
 */
package app.ble.calibration

import app.ride3.RideDevice
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

/**
 * takeWhile runs the predicate on the matching device too, so it is recorded before the scan
 * stops; an empty target scans until the flow ends.
 */
suspend fun RideBleBridgeHandler.`scanDevicesRoutine`(
    devices: MutableList<RideDevice>,
    targetAddress: String,
): Any? = scanner.events().takeWhile { device ->
    recordScannedDevice(device, devices, targetAddress)
}.collect()
