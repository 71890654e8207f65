/*
 * Sends a calibration-flag command through block and reports in a JSON result whether the device's
 * empty reply frame arrived in time, using confirmTimeoutRoutine.
 */
package app.ble.calibration

import app.ride3.record
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun RideBleBridgeHandler.`confirmCalibrationFlag`(command: Int, block: suspend () -> Unit): BridgeResult = coroutineScope {
    // Without a connection, block is never run and the answer is confirmed=false, still with code
    // 0 and "ok".
    if (client.connectionStateFlow.value != app.ride3.ConnectionState.CONNECTED) {
        if (command == 185) {
            interactionLogger.record(
                "清除校准标志位未发送：蓝牙未连接", "appState=${client.connectionStateFlow.value}", command
            )
        }
        return@coroutineScope BridgeResult(0, buildJsonObject { put("confirmed", false) }, "ok")
    }
    // The wait starts before block runs, so block's own time counts against the 3000 ms window.
    val result = async { confirmTimeoutRoutine(command) }
    val flagAppeared = try {
        block()
        result.await()
    } catch (failure: Throwable) {
        result.cancel()
        // Cancellation is rethrown so the caller's scope can still cancel; any other failure from
        // block becomes confirmed=false.
        if (failure is CancellationException) {
            throw failure
        }
        if (command == 185) {
            interactionLogger.record(
                "清除校准标志位操作失败", command = command, throwable = failure
            )
        }
        false
    }
    BridgeResult(0, buildJsonObject { put("confirmed", flagAppeared) }, "ok")
}
