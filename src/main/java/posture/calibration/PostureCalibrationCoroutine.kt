/*
 * Runs the view model's calibration check inside the coroutine that startPostureCalibration
 * launches.
 */
package posture.calibration

internal suspend fun postureCalibrationCoroutine(viewModel: CalibrationViewModel): Unit {
    viewModel.runCalibrationCheck()
}
