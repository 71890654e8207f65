/*
 * Counts a shared Compose int state down once a second from the start value (at least 1), then
 * calls the callback one second after showing 1.
 */
package posture.calibration

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal class CalibrationCountdown(
    private val seconds: Int,
    private val onComplete: () -> Unit,
    private val remaining: MutableIntState,
) {
    /** 每秒递减至 1，再等待一秒后触发完成回调 */
    suspend fun run() {
        var target = seconds
        if (target < 1) target = 1
        remaining.intValue = target
        // With 3 it shows 3, then 2, then 1, and completes after 3 seconds in all; with 0 or less
        // it shows 1 and completes after 1 second.
        while (remaining.intValue > 1) {
            delay(1000L)
            remaining.intValue--
        }
        delay(1000L)
        onComplete()
    }
}
