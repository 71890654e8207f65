package app.ride6

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Runs in viewModelScope, so callers learn the outcome only through isSaved or error in the UI
 * state.
 */
fun RideViewModel.saveRide(markCalibrationDone: Boolean) { // 负责保存骑行记录
    viewModelScope.launch {
        try {
            val snapshot = rideStatsStore.getState() // 从 Store 取最后一份 UI 快照
            val startTime = rideStatsStore.getStartTime() // 取骑行开始时间
            val endTime = timeSource.currentTimeMillis() // 取当前时间作为结束时间
            // first() and last() throw on an empty routePoints, which lands in the catch below
            // with nothing reset.
            rideRepository.saveRide(
                startTime = startTime, // 记录开始时间
                endTime = endTime, // 记录结束时间
                distanceMeters = snapshot.distanceMeters, // 记录最终距离
                durationSecs = snapshot.elapsedSecs, // 记录骑行时长
                avgSpeedMps = rideStatsStore.getAverageSpeed(), // 记录平均速度
                start = routePoints.first().point, // 记录起点经纬度
                end = routePoints.last().point, // 记录终点经纬度
                points = routePoints, // 记录轨迹点数组
            ) // saveRide 调用结束
            // The reset runs only after saveRide returns, so a failed save keeps the ride state
            // for a retry.
            if (markCalibrationDone) { // 如果是最终保存，需要清理本轮骑行状态
                resetRide() // 清空本轮骑行状态
            }
            _uiState.update { // 标记保存成功
                it.copy(
                    saved = true, // 保存成功
                ) // 页面状态更新结束
            } // 页面状态通过 StateFlow 通知骑行页
        } catch (e: Exception) { // 保存过程中发生异常
            _uiState.update { // 给用户显示保存失败提示
                // A failed final save keeps the finish step pending so the user can save again.
                if (markCalibrationDone) {
                    it.copy(
                        error = "保存骑行记录失败，请重试", // 明确提示保存失败
                        saved = false, // 最终保存失败时保持骑行页
                        control = RideStatus.READY_TO_START, // 最终保存失败时保持可重新保存
                        localSaveRetryPending = true, // 保存失败后保持在二次确认状态
                        finishRetryPending = false, // 关闭完成骑行对话框
                    ) // 页面状态更新结束
                } else {
                    it.copy(error = "保存骑行记录失败，请重试") // 只提示保存失败
                }
            } // 页面状态通知 UI 层显示错误
        } // 异常捕获结束
    } // 骑行记录保存任务启动结束
} // 骑行记录保存函数结束
