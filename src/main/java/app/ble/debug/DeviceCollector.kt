/*
 * Copies each client connection state into the UI state and logs it, suspending while the flow
 * runs.
 */
package app.ble.debug

import kotlinx.coroutines.flow.update

internal suspend fun BleDebugViewModel.collectDevices() {
    client.connectionState.collect { state ->
        stateFlow.update { current -> current.copy(connectionState = state) }
        addLog("Connection: $state")
    }
}
