/*
 * Applies BLE connection states, BLE events and Bluetooth on/off values to a reconnect
 * controller's overlay state, with one collector instance per kind. The kind given at construction
 * picks both the method reference asFunction returns and the branch emit runs. Kind 0 expects
 * ConnectionState, 1 expects BleEvent and anything else expects Boolean; a value of another type
 * fails the cast. Every branch first asks shouldReconnect and drops the value when it is false.
 * Overlay changes go through the controller's _state, and the RECONNECTED and RECONNECT_FAILED
 * cues play only on transitions out of the Reconnecting phase.
 */
package app.ride2

import app.ride3.BleEvent
import app.ride3.ConnectionState
import app.ride3.ErrorState
import app.ride3.ReconnectAttempt
import app.ride3.ReconnectFailed
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import app.ride2.DialogVisibility as BleReconnectPhase

class RideSessionEventSink(
    private val kind: Int,
    private val presenter: BleReconnectController,
) : FlowCollector<Any?> {

    fun asFunction(): Any = when (kind) {
        0 -> presenter::onConnectionState
        1 -> presenter::onEvent
        else -> presenter::onBluetoothEnabled
    }

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val state = value as ConnectionState
                with(presenter) {
                    // The return is allowed inside the inline with block and leaves emit, skipping
                    // this value.
                    if (!shouldReconnect()) return
                    when (state) {
                        ConnectionState.CONNECTING -> {
                            // A CONNECTING state after at least one counted attempt, without a
                            // user disconnect, goes to onMaxAttempts instead of showing progress.
                            val abandonReconnect =
                                attemptCounter.get() > 0 && !bleClient.userDisconnected
                            if (abandonReconnect) {
                                onMaxAttempts(presenter)
                            } else {
                                val currentState = _state.value
                                // The overlay is rebuilt with only the device serial, unless it is
                                // Hidden or Failed; those two phases are left as they are.
                                if (
                                    currentState.phase != BleReconnectPhase.Hidden &&
                                    currentState.phase != BleReconnectPhase.Failed
                                ) {
                                    _state.value = BleReconnectOverlayState(deviceSn = currentDeviceSn())
                                }
                            }
                        }

                        ConnectionState.CONNECTED -> {
                            val currentState = _state.value
                            if (currentState.phase == BleReconnectPhase.Reconnecting) {
                                _state.value = BleReconnectOverlayState(deviceSn = currentDeviceSn())
                                announcer.play(RideAnalyticsEvent.RECONNECTED) {}
                            }
                        }

                        ConnectionState.DISCONNECTED -> onMaxAttempts(presenter)

                        else -> Unit
                    }
                }
            }

            1 -> {
                val event = value as BleEvent
                with(presenter) {
                    if (!shouldReconnect()) return
                    when (event) {
                        is ReconnectAttempt -> {
                            if (bleClient.connectionStateFlow.value != ConnectionState.DISCONNECTED) {
                                // Attempts are reported against a fixed maximum of 3 and ignored
                                // once the client already reports DISCONNECTED.
                                updateAttempt(event.attempt, 3)
                            }
                        }

                        is ReconnectFailed -> {
                            if (_state.value.phase == BleReconnectPhase.Reconnecting) {
                                // update applies the copy atomically; the previous serial is kept
                                // when the controller has none.
                                _state.update {
                                    it.copy(
                                        phase = BleReconnectPhase.Failed,
                                        attempt = 3,
                                        maxAttempts = 3,
                                        deviceSn = currentDeviceSn() ?: it.deviceSn
                                    )
                                }
                                announcer.play(RideAnalyticsEvent.RECONNECT_FAILED, null)
                            }
                        }

                        is ErrorState -> lastError = event.message

                        else -> Unit
                    }
                }
            }

            else -> {
                val enabled = value as Boolean
                with(presenter) {
                    if (!shouldReconnect()) return
                    _state.update { it.copy(bluetoothEnabled = enabled) }
                }
            }
        }
    }
}
