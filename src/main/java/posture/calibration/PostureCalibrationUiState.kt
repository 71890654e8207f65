package posture.calibration

/**
 * Immutable UI state for the calibration screen.
 *
 * @property visible Whether the calibration UI is shown on-screen.
 * @property completed Whether posture calibration has been completed.
 * @property timedOut Whether the calibration step timed out.
 * @property timeoutExitFailed Whether exiting after a timeout failed.
 * @property disconnected Whether the connection was lost during calibration.
 * @property error Optional error message to display.
 */
data class PostureCalibrationUiState(
    val visible: Boolean = false,
    val completed: Boolean = false,
    val timedOut: Boolean = false,
    val timeoutExitFailed: Boolean = false,
    val disconnected: Boolean = false,
    val error: String? = null,
)
