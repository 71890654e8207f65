/*
 * Ends an unfinished calibration by stopping the installation or posture flow that the record
 * names. On success it clears the stored record and resets the prompt state. On failure it clears
 * the ending flag and shows the error message, or a fixed fallback text.
 */
package app.navigation2

import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryRecord
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryType
import kotlin.coroutines.cancellation.CancellationException

suspend fun endCalibrationRecoveryAction(
    record: CalibrationRecoveryRecord,
    viewModel: HomeCalibrationRecoveryViewModel,
) {
    // Any exception from stopping is caught here; only cancellation is passed on to the caller.
    val result = runCatching {
        when (record.type) {
            CalibrationRecoveryType.INSTALLATION -> viewModel.heartbeatCalibrationFlowCoordinator.stopInstallation()
            CalibrationRecoveryType.POSTURE -> viewModel.heartbeatCalibrationFlowCoordinator.stopPosture()
        }
    }
    if (result.isSuccess) {
        viewModel.recoveryStore.clear()
        // A default state has no record, so the prompt stops showing.
        viewModel.state.value = HomeCalibrationRecoveryUiState()
    } else {
        result.exceptionOrNull()?.let {
            if (it is CancellationException) throw it
            viewModel.state.value = viewModel.state.value.copy(ending = false, error = it.message ?: "结束校准失败，请重试")
        }
    }
}
