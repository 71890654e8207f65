/*
 * Collects scan results into the device list, one entry per address, and logs every sighting.
 */
package app.ble.debug

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update

internal suspend fun BleDebugViewModel.collectScans() {
    scanner.events()
        .catch {
            stateFlow.update { state -> state.copy(isScanning = false) }
        }
        .collect { device ->
            stateFlow.update { state ->
                val updated = (state.devices + device).distinctBy { it.address }
                state.copy(devices = updated)
            }
            addLog("Found ${device.name} (${device.address})")
        }
}
