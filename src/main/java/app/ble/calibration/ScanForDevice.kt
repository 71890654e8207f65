/*
 * Returns the first scanned device matching the target by address or by name, or null if the scan
 * flow ends first.
 */
package app.ble.calibration

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import app.ride3.RideDevice
import kotlinx.coroutines.flow.firstOrNull

suspend fun RideBleBridgeHandler.`scanForDevice`(target: RideDevice): Any? =
    scanner.events().firstOrNull { it.address == target.address || it.name == target.name }
