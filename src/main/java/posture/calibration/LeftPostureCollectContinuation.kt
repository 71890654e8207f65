package posture.calibration

/**
 * The coordinator's error flow emits Strings, which branch 1 shows as the error.
 */
internal class LeftPostureCollectContinuation(private val viewModel: CalibrationViewModel) {
    suspend operator fun invoke() {
        viewModel.coordinator.error.collect( PostureCalibrationCollector(viewModel, 1))
    }
}
