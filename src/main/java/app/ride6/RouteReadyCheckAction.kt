/*
 * Opens the posture calibration choice from the map toolbar after the vehicle setup check. It
 * refuses with an error only when a route is selected but not yet ready, and with no route
 * selected it goes ahead. On success it clears the error, shows the choice and collapses the
 * toolbar.
 */
package app.ride6

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun RideViewModel.openCalibrationFromRouteToolbar() { // 负责地图工具栏开始校准
    viewModelScope.launch {
        if (checkVehicleSetup("地图工具栏进入姿态校准")) { // 进行姿态校准前，先检查车辆设置。
            return@launch // 车辆设置未完成时，不进入姿态校准流程。
        } // 车辆设置检查结束。

        val route = _uiState.value.routeRide // 读取当前选择的路线对象。
        if (route != null && !RideUiUtils.isRouteReady(route)) { // 已选路线但尚未就绪
            _uiState.update { it.copy(error = "路线尚未就绪，请稍后再试") } // 通告 UI：路线尚未就绪，请稍后再试。
            return@launch // 路线尚未就绪，阻止进入姿态校准。
        } // 路线尚未就绪判断结束。

        // This is reached only after both checks pass, and before the choice appears.
        updateAtRouteStart()
        flowLogger.log("姿态校准 | 弹出姿态校准选择") // 记录操作日志：弹出姿态校准选择。
        _uiState.update { // 通告 UI：弹出姿态校准选择。
            it.copy(
                error = null,
                postureCalibrationChoiceRequired = true,
                isMapToolbarExpanded = false,
            )
        }
    } // 地图工具栏校准入口启动任务。
} // 地图工具栏开始校准函数结束。
