/*
 * Skips calibration and starts riding after the setup check, passing true for both flags.
 * resumeRideAfterCalibration then repeats the setup check itself.
 */
package app.ride6

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun RideViewModel.skipCalibrationAndStart() { // 负责跳过姿态校准并开骑
    viewModelScope.launch {
        if (checkVehicleSetup("跳过姿态校准")) { // 进行跳过姿态校准前，先检查车辆设置。
            return@launch // 车辆设置未完成时，不进入开始骑行流程。
        } // 车辆设置检查结束。
        flowLogger.log("姿态校准 | 跳过并开始骑行") // 记录操作日志：跳过并开始骑行。
        resumeRideAfterCalibration(true,true) // 跳过校准后开始骑行。
    } // 跳过姿态校准的异步任务启动结束。
} // 跳过姿态校准函数结束。
