package calibration

import app.calibration.CalibrationPersistCoroutine
import com.valvivio.novuto.ble.CalibratingActivity

/**
 * The auto-confirm controller's ready check, run when the user confirms: uploads the calibrated
 * status and then clears the recovery record.
 */
class AutoConfirmReadyCheck(
    private val activity: CalibratingActivity,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = activity.CalibrationPersistCoroutine()
}
