package posture.calibration

/**
 * Each errorFlow emission cancels the timeout through branch 4.
 */
internal class ErrorStateCollectContinuation(private val viewModel: CalibrationViewModel) {
    internal suspend operator fun invoke() {
        viewModel.rideMonitor.errorFlow.collect(
            PostureCalibrationCollector(viewModel, 4)
        )
    }
}
