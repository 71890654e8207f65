package app.ride2

import app.ride3.BleHeartbeatManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The reconnect overlay's collectors while [controller] is held: link state, BLE events and the
 * Bluetooth switch, each into its RideSessionEventSink kind, until the loop's job is cancelled.
 */
internal suspend fun reconnectLoop(controller: BleReconnectController): Nothing = coroutineScope {
    launch { StateCollector2(controller).run() }
    launch { EventCollector(controller).run() }
    (controller.bleClient as BleHeartbeatManager).bluetoothEnabledFlow.collect(RideSessionEventSink(2, controller))
}

/**
 * Every attempt is used up: a Reconnecting overlay turns Failed at the last attempt, keeping the
 * previous device serial when there is no current one, and the failure is announced once.
 */
internal fun onMaxAttempts(presenter: BleReconnectController) {
    val current = presenter._state.value
    if (current.phase != DialogVisibility.Reconnecting) return
    presenter._state.value = current.copy(
        phase = DialogVisibility.Failed,
        attempt = current.maxAttempts,
        deviceSn = presenter.currentDeviceSn() ?: current.deviceSn,
    )
    presenter.announcer.play(RideAnalyticsEvent.RECONNECT_FAILED, null)
}
