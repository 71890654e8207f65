/*
 * Exact, case-sensitive comparison of the device address with targetAddress; an empty target
 * matches only an empty address.
 */
package app.ble.calibration

import app.ride3.RideDevice

fun RideDevice.`matchAddressFilter`(targetAddress: String): Boolean =
    address == targetAddress
