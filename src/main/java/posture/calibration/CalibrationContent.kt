package posture.calibration

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.valvivio.novuto.R

private val RunningColor = Color(0xFF22C55E)
private val DoneColor = Color(0xFF0068FF)
private val FailedColor = Color(0xFFE84742)

/**
 * The posture calibration screen for one state of the view model. Until the calibration runs, and
 * once it stopped without completing, it is the posture guide (GuidePages), with the reason it
 * stopped under the guide's start button. While it runs and once it completed, it is the status
 * screen; leaving that (after the exit dialog) is a back press.
 */
@Composable
fun CalibrationContent(state: PostureCalibrationUiState) {
    if (!state.completed && (!state.visible || state.error != null)) {
        val message = when {
            state.error != null -> state.error
            state.disconnected -> stringResource(R.string.posture_status_disconnected)
            state.timedOut -> stringResource(R.string.posture_status_timeout)
            else -> null
        }
        showGuideScreen(message)
        return
    }
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // A running calibration keeps the header's own status text.
    val (text, color) = when {
        state.timedOut -> stringResource(R.string.posture_status_timeout) to FailedColor
        state.completed -> stringResource(R.string.posture_status_completed) to DoneColor
        else -> stringResource(R.string.posture_status_running) to RunningColor
    }
    StatusHeader(onBack = { backDispatcher?.onBackPressed() }, text = text, color = color)
}
