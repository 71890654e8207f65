/*
 * Shows the posture calibration choice and starts a five-second timer that skips calibration if
 * the choice is still showing. The timer job is kept in navigationStartJob, so a repeat call
 * cancels the earlier timer first.
 */
package app.ride6

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun RideViewModel.beginRide() { // 负责开始骑行前弹出姿态校准选择
    viewModelScope.launch {
        if (checkVehicleSetup("开始骑行")) { // 启动校准等待时，先检查车辆设置。
            return@launch // 车辆设置未完成时，不弹出选择，也不启动 5 秒自动跳过任务。
        } // 车辆设置检查结束。
        navigationStartJob?.cancel() // 取消上一轮自动跳过任务，避免叠加。

        flowLogger.log("姿态校准 | 弹出选择，5秒未操作将跳过") // 记录操作日志：弹出选择。
        _uiState.update { it.copy(error = null, postureCalibrationChoiceRequired = true) } // 弹出姿态校准选择。
        navigationStartJob = viewModelScope.launch { // 5 秒内未操作时跳过校准并开始骑行。
            delay(5_000L) // 等待 5 秒。
            // Anything that clears the flag within five seconds stops the skip, such as the
            // active-ride branch of pauseForCalibration.
            if (uiState.value.postureCalibrationChoiceRequired) { // 只有选择仍在显示时才自动跳过。
                flowLogger.log("姿态校准选择 | 5秒未操作，跳过姿态校准并开始骑行") // 记录日志：跳过姿态校准并开始骑行
                skipCalibrationAndStart() // 跳过姿态校准并开始骑行
            } // 选择状态判断结束。
        } // 自动跳过任务启动结束。
    } // 开始骑行的异步任务启动结束。
} // 开始骑行函数结束。
