/*
 * Immutable snapshot of the debug page: connection state, found devices, log lines and scanning
 * flag.
 */
package app.ble.debug

import app.ride3.ConnectionState
import app.ride3.RideDevice

internal data class BleDebugUiState(
	val connectionState: ConnectionState,
	val devices: List<RideDevice>,
	val logs: List<String>,
	val isScanning: Boolean,
)
