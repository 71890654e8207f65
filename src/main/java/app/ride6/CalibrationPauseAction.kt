/*
 * Starts posture calibration once the vehicle setup check passes. During an active ride it first
 * moves the ride to PAUSING, closes the calibration choice and waits for calibration in a separate
 * coroutine. Otherwise it goes straight to the calibration countdown, and only one of the two
 * paths runs per call.
 */
package app.ride6

import androidx.lifecycle.viewModelScope
import app.ride2.DeviceState
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun RideViewModel.pauseForCalibration() { // 负责选择进行姿态校准
    viewModelScope.launch {
        if (checkVehicleSetup("选择进行姿态校准")) { // 进行姿态校准前，先检查车辆设置。
            return@launch // 车辆设置未完成时，不进入姿态校准流程。
        } // 车辆设置检查结束。
        if (deviceState == DeviceState.ACTIVE) { // 骑行中校准时先暂停骑行。
            flowLogger.log("姿态校准 | 骑行中校准 | 先暂停骑行") // 记录暂停流程：骑行中校准会先进入暂停状态。
            _uiState.update { // 进入暂停并关闭校准选择
                it.copy(
                    error = null,
                    control = RideStatus.PAUSING, // 将骑行状态切换到暂停收尾状态。
                    postureCalibrationChoiceRequired = false,
                )
            } // 骑行状态更新结束。

            // This runs as its own coroutine, so the outer job can return at once without waiting
            // for calibration to finish.
            viewModelScope.launch { waitForCalibration() } // 启动等待校准任务。
            return@launch
        }
        flowLogger.log("姿态校准 | 进入倒计时") // 记录操作日志：进入倒计时。
        startCalibrationCountdown() // 进入校准倒计时。
    } // 姿态校准流程启动任务。
} // 公开函数结束。
