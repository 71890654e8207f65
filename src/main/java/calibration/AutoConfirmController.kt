package calibration

import androidx.lifecycle.LifecycleCoroutineScope
import app.calibration.CalibrationController

/** The installation auto-confirm state machine. */
typealias AutoConfirmController = CalibrationController

/**
 * Builds the controller from Kotlin callbacks. The suspend ones are stored in the controller's
 * function slots as they run on the JVM (a function of the continuation).
 */
@Suppress("UNCHECKED_CAST")
fun AutoConfirmController(
    scope: LifecycleCoroutineScope,
    readyCheck: suspend () -> Any?,
    onTimedOut: () -> Unit,
    onFailed: () -> Any,
    sendCalibration: suspend () -> Unit,
): CalibrationController = CalibrationController(
    scope,
    readyCheck as (Any?) -> Any?,
    onTimedOut,
    onFailed,
    sendCalibration as (Any?) -> Any?,
)
