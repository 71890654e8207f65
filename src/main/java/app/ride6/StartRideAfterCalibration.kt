/*
 * Starts a ride after calibration in the first of three cases that applies. A ready route goes
 * through requestRouteStart; otherwise, with no pending calibration, launchRide runs at once.
 * Otherwise the pending flag is used up and a separate coroutine waits for the device.
 */
package app.ride6

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun RideViewModel.resumeRideAfterCalibration(checkPostureStatus: Boolean, saveTripRecord: Boolean) { // 负责姿态校准后开骑
    viewModelScope.launch {
        if (checkVehicleSetup("姿态校准后开骑")) { // 进行开始骑行前，先检查车辆设置。
            return@launch // 车辆设置未完成时，不进入开始骑行流程。
        } // 车辆设置检查结束。

        if (RideUiUtils.isRouteReady(uiState.value.routeRide)) { // 路线已就绪时按路线开始。
            requestRouteStart(checkPostureStatus,saveTripRecord)
            return@launch
        } // 路线已就绪判断结束。
        if (!calibrationPending) { // 没有等待中的校准时，直接进入正常开始骑行流程。
            launchRide(checkPostureStatus,saveTripRecord) // 启动骑行。
            return@launch // 正常开始骑行后结束本次方法。
        } // 分支结束。

        // The flag is cleared before the wait starts, so a later call takes the launchRide branch.
        calibrationPending = false // 等待标记只使用一次，使用后立即清除。
        viewModelScope.launch { waitDeviceReadyAndStart(checkPostureStatus) // 等待设备就绪后开始骑行。
        } // 任务启动结束。
    } // 协程任务启动结束。
} // resumeRideAfterCalibration 函数结束。
