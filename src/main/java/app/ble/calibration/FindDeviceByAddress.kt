/*
 * Suspends until the scanner emits a device whose address equals targetAddress; first throws if
 * the scan flow ends with no match.
 */
package app.ble.calibration

import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import kotlinx.coroutines.flow.first

suspend fun RideBleBridgeHandler.`findDeviceByAddress`(targetAddress: String): Any? =
    scanner.events().first { device ->
        device.matchAddressFilter(targetAddress)
    }
