package posture.calibration

/**
 * leftFlow must emit Strings, which branch 1 shows as the error.
 */
internal class LeftPostureCollectContinuation(private val viewModel: CalibrationViewModel) {
    suspend operator fun invoke() {
        viewModel.rideCoordinator.leftFlow.collect( PostureCalibrationCollector(viewModel, 1))
    }
}
