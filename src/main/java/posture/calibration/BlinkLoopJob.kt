package posture.calibration

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/**
 * Counts [counter] down once per second from [initialCount] (at least 1) to 1,
 * waits one more second, then calls [onFinished].
 */
class BlinkLoopJob(
    private val initialCount : Int,
    private val onFinished   : () -> Unit,
    private val counter: MutableIntState
) {
    /**
     * Counts of 0 or below still wait one second. A count of 3 shows 3, 2, 1 and finishes after 3
     * s.
     */
    suspend fun run() {
        counter.intValue = initialCount.coerceAtLeast(1)
        while (counter.intValue > 1) {
            delay(1000L)
            counter.intValue -= 1
        }
        delay(1000L)
        onFinished()
    }
}
