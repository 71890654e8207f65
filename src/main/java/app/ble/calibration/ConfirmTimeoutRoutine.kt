/*
 * Waits up to 3000 ms for the empty reply frame; awaitCalibrationFlag only ever returns true, so a
 * null from withTimeoutOrNull means a timeout and maps to false.
 */
package app.ble.calibration

import app.ride3.record
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import kotlinx.coroutines.withTimeoutOrNull

/** 等待回包，超时返回 false；仅 185（清除校准标志位）记录超时日志。 */
suspend fun RideBleBridgeHandler.`confirmTimeoutRoutine`(command: Int): Boolean =
    withTimeoutOrNull(3000L) { awaitCalibrationFlag(command) } ?: run {
        if (command == 185) {
            interactionLogger.record("清除校准标志位回包超时", "timeoutMs=3000", command)
        }
        false
    }
