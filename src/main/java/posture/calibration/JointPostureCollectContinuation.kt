/*
 * Feeds each bike type from the coordinator's joint flow into collector branch 2.
 */
package posture.calibration

internal class JointPostureCollectContinuation(private val viewModel: CalibrationViewModel) {
    internal suspend operator fun invoke() {
        viewModel.coordinator.jointFlow.collect(  PostureCalibrationCollector(viewModel, 2))
    }
}
