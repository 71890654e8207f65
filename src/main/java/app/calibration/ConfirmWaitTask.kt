package app.calibration

/**
 * The user's confirm: runs the ready check the controller was built with (its onStateChanged
 * slot; see calibration.AutoConfirmController), which records the calibration as done.
 */
class ConfirmWaitTask(private val controller: CalibrationController) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run(): Any? = (controller.onStateChanged as suspend () -> Any?).invoke()
}
