package posture.calibration

/**
 * Sends rideCoordinator.flow to branch 0. Suspends until the flow ends or is cancelled.
 */
internal class HeadPostureCollectContinuation(private val viewModel: CalibrationViewModel) {
    internal suspend operator fun invoke() {
        viewModel.rideCoordinator.flow.collect( PostureCalibrationCollector(viewModel, 0),)
    }
}
