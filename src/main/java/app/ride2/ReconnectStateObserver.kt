/*
 * Keeps the reconnect overlay in step with the Bluetooth-enabled flow. For each value it picks one
 * of three cases. A visible overlay only takes the new flag. A hidden overlay with no reconnect
 * wanted is reset with the current device serial. Otherwise the overlay enters the reconnecting
 * phase.
 */
package app.ride2

import app.ride3.BleHeartbeatManager

internal class ReconnectStateObserver(
    private val controller: BleReconnectController
) {
    suspend fun run() {
        (controller.bleClient as BleHeartbeatManager).bluetoothEnabledFlow.collect { enabled ->
            controller._state.value = when {
                // Keeps the phase and attempt count of an overlay that is already showing.
                controller._state.value.phase != DialogVisibility.Hidden -> controller._state.value.copy(
                    bluetoothEnabled = enabled
                )

                // In the reconnecting case below, the attempt is 0 while Bluetooth is off and 1
                // once it is on.
                !controller.shouldReconnect() -> BleReconnectOverlayState(
                    deviceSn = controller.currentDeviceSn(),
                    bluetoothEnabled = enabled
                )

                else -> BleReconnectOverlayState(
                    phase = DialogVisibility.Reconnecting,
                    deviceSn = controller.currentDeviceSn(),
                    attempt = if (enabled) 1 else 0,
                    bluetoothEnabled = enabled
                )
            }
        }
    }
}
