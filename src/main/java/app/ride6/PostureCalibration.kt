/*
 * Starts posture calibration during a ride unless vehicle setup blocks it, saving the prior state,
 * resetting resume handling and asking the UI for a choice.
 */
package app.ride6

import app.ride2.DeviceState
import kotlinx.coroutines.flow.update

internal suspend fun RideViewModel.handlePressCalibrationForRiding(originalState: DeviceState) {
    val vehicleBlocked = checkVehicleSetup("骑行中姿态校准")
    if (vehicleBlocked) return
    previousRideState = originalState
    resumeHandled = false
    flowLogger.log("姿态校准 | 骑行中 | 原状态=$originalState")
    _uiState.update { it.copy(error = null, postureCalibrationChoiceRequired = true) }
}
