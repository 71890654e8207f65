/*
 * Gives endCalibrationRecoveryAction the recovery store and calibration coordinator, and lets it
 * write the mutable state directly. Screens observe the same flow through the read-only uiState.
 */
package app.navigation2

import androidx.lifecycle.ViewModel
import app.ride2.CalibrationController as HeartbeatCalibrationFlowCoordinator
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore
import dagger.hilt.android.lifecycle.HiltViewModel
import app.ride3.BleClient
import app.ride3.DeviceStore
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class HomeCalibrationRecoveryViewModel @Inject constructor(
    val recoveryStore: CalibrationRecoveryStore,
    val bleClient: BleClient,
    val deviceStore: DeviceStore,
    val heartbeatCalibrationFlowCoordinator: HeartbeatCalibrationFlowCoordinator
) : ViewModel() {
    /**
     * Starts with no record, so no calibration prompt shows until a record is set.
     */
    val state = MutableStateFlow(HomeCalibrationRecoveryUiState())
    val uiState: StateFlow<HomeCalibrationRecoveryUiState> = state.asStateFlow()
}
