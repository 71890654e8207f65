/*
 * Turns each client message into one log line and suspends for as long as the message flow emits.
 */
package app.ble.debug

import app.ride3.DeviceMessage
import app.ride3.ErrorState
import app.ride3.FrameReceived
import app.ride3.ProtocolError
import app.ride3.ReconnectAttempt
import app.ride3.ReconnectFailed

internal suspend fun BleDebugViewModel.collectLogs() {
    client.messages.collect { event ->
        when (event) {
            is FrameReceived -> {
                // Hex, padded to two digits: 10 becomes "0A", and each payload byte (unsigned)
                // is formatted the same way.
                val cmd = event.commandId.toString(16).uppercase().padStart(2, '0')
                // Masking with 0xFF reads a signed byte as unsigned, so -1 becomes 255 and shows
                // as "FF". An empty payload leaves "RX 0A " with a trailing space.
                val payload = event.payload.joinToString(" ") { b ->
                    (b.toInt() and 0xFF).toString(16).uppercase().padStart(2, '0')
                }
                addLog("RX $cmd $payload")
            }
            is DeviceMessage -> addLog("Device: ${event.message}")
            is ProtocolError -> {
                // Not padded, unlike the RX line: command 10 logs as "A".
                val cmd = event.commandId.toString(16).uppercase()
                addLog("Protocol error: $cmd payload=${event.payloadSize}")
            }
            is ErrorState -> addLog("Error: ${event.message}")
            is ReconnectAttempt -> addLog("Reconnect attempt ${event.attempt}/3")
            is ReconnectFailed -> addLog("Reconnect failed")
        }
    }
}
