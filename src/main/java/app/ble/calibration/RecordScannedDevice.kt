/*
 * Passes each scanned device to rememberScanned and a per-address list, and decides whether the
 * scan goes on.
 */
package app.ble.calibration

import app.ride3.RideDevice
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler

/** 记录扫描到的设备；返回 false 表示已找到目标，停止扫描。 */
fun RideBleBridgeHandler.`recordScannedDevice`(device: RideDevice, scannedDevices: MutableList<RideDevice>, targetAddress: String): Boolean {
    rememberScanned(device)
    // A repeat address keeps the first-seen instance in the list.
    if (scannedDevices.none { it.address == device.address }) scannedDevices += device
    // Stops only when a non-empty target equals the device name: target "X" with name "X" gives
    // false.
    return targetAddress.isEmpty() || device.name != targetAddress
}
