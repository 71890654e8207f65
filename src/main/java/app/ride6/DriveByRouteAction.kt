/*
 * Route-riding entry point: once the vehicle setup check passes it hands off to beginRide, which
 * runs the same check again.
 */
package app.ride6

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun RideViewModel.driveByPlannedRoute() { // 负责按已选路线骑行
    viewModelScope.launch {
        if (checkVehicleSetup("按路线骑行")) { // 进行按路线骑行前，先检查车辆设置。
            return@launch // 车辆设置未完成时，不进入开始骑行流程。
        } // 车辆设置检查结束。
        beginRide() // 进入开始骑行流程。
    } // 按规划路线骑行的异步任务启动结束。
} // 按规划路线骑行函数结束。
