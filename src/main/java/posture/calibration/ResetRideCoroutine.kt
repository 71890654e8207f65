/*
 * Stops calibration recovery on the coordinator for endRide, ignoring the result.
 */
package posture.calibration

internal suspend fun resetRideCoroutine(viewModel: CalibrationViewModel): Unit {
    viewModel.coordinator.stopCalibrationRecovery()
}
