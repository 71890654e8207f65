package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * What the calibrating screen collects while it is started: the reconnect overlay's state and the
 * auto-confirm state and countdown, each in its own coroutine of the started scope.
 */
class CalibratingStartedBlock(
    private val activity: CalibratingActivity,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch { CalibratingControllerCollector(activity)() }
        scope.launch { CalibratingAutoConfirmCollector(activity)() }
        scope.launch { CalibratingAutoConfirmSecondCollector(activity)() }
    }
}
