package posture.calibration

import kotlinx.coroutines.CoroutineScope

/** Collects the BLE client's message stream; the stream never completes, so this runs until cancelled. */
class StateCollector(private val m: PostureCalibrationSync) {
    suspend fun run(scope: CoroutineScope) {
        // Each message is fully handled before the next one is collected, so messages keep their
        // arrival order.
        m.bleClient.messages.collect { message ->
            m.handleMessage(message)
        }
    }
}
