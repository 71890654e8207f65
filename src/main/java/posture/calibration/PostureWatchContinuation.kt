/*
 * Asks the coordinator to stop calibration recovery, suspending until that call returns.
 */
package posture.calibration

internal class PostureWatchContinuation(private val viewModel: CalibrationViewModel){
    suspend operator fun invoke() {
        viewModel.coordinator.stopCalibrationRecovery()
    }
}
