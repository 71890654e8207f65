package posture.calibration

/**
 * Each coordinator error emission cancels the timeout through branch 4.
 */
internal class ErrorStateCollectContinuation(private val viewModel: CalibrationViewModel) {
    internal suspend operator fun invoke() {
        viewModel.coordinator.error.collect(
            PostureCalibrationCollector(viewModel, 4)
        )
    }
}
