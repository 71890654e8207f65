package posture.calibration

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.valvivio.novuto.R

private val ReadyColor = Color(0xFF8A8F98)
private val RunningColor = Color(0xFF22C55E)
private val DoneColor = Color(0xFF0068FF)
private val FailedColor = Color(0xFFE84742)

/**
 * The posture calibration screen for one state of the view model: the status screen, whose status
 * line says what the calibration is doing. Leaving it (after the exit dialog) is a back press.
 */
@Composable
fun CalibrationContent(state: PostureCalibrationUiState) {
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // An error outranks the other flags; a running calibration keeps the header's own status text.
    val (text, color) = when {
        state.error != null -> state.error to FailedColor
        state.disconnected -> stringResource(R.string.posture_status_disconnected) to FailedColor
        state.timedOut -> stringResource(R.string.posture_status_timeout) to FailedColor
        state.completed -> stringResource(R.string.posture_status_completed) to DoneColor
        state.visible -> stringResource(R.string.posture_status_running) to RunningColor
        else -> stringResource(R.string.posture_status_ready) to ReadyColor
    }
    StatusHeader(onBack = { backDispatcher?.onBackPressed() }, text = text, color = color)
}
