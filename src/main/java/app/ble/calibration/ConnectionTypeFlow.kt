package app.ble.calibration

import app.ride3.RideDevice

/**
 * Suspends until the connection-type flow has connected and bound a device, and returns it.
 */
interface ConnectionTypeFlow {
    suspend fun runConnectionType(): RideDevice
}
