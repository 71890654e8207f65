package posture.calibration

/**
 * Sends the coordinator's success flow to branch 0. Suspends until the flow ends or is cancelled.
 */
internal class HeadPostureCollectContinuation(private val viewModel: CalibrationViewModel) {
    internal suspend operator fun invoke() {
        viewModel.coordinator.success.collect( PostureCalibrationCollector(viewModel, 0),)
    }
}
