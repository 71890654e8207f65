/*
 * Feeds each coordinator connection state into the collector's else branch through kind 5.
 */
package posture.calibration

internal class TimeoutStateCollectContinuation(private val viewModel: CalibrationViewModel) {
    internal suspend operator fun invoke() {
        viewModel.coordinator.connectionState.collect( PostureCalibrationCollector(viewModel, 5))
    }
}
