/*
 * Feeds every reconnect-overlay state into collector branch 3, suspending while collection runs.
 */
package posture.calibration

internal class ChromeStateCollectContinuation(private val viewModel: CalibrationViewModel) {
    internal suspend operator fun invoke() {
        viewModel.bleReconnectOverlay.stateFlow.collect(  PostureCalibrationCollector(viewModel, 3))
    }
}
