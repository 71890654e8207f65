/*
 * Does nothing unless the ride is ACTIVE or PAUSED. It then works in three steps in order: the
 * device job is cancelled, metrics are rebuilt and published under rideMutex, and the reconnect
 * dialog state is rewritten.
 */
package app.ride2

import app.camera.state.MathUtils
import app.ride.util.NumberUtils
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * 蓝牙重连失败后的收尾：清掉设备侧指标并重新发布，
 * 把重连状态标为失败、改为无设备继续，GPS 照常采集。
 */
internal class GpsResumeTask(private val owner2: RideSessionController) {
    suspend fun run() {
        val owner = owner2
        val state = owner.rideStateMachine.state
        if (state != DeviceState.ACTIVE && state != DeviceState.PAUSED) return
        owner.cancelDeviceJob()
        owner.rideMutex.withLock(null) {
            owner.applyMetricsSnapshot(owner.metricsAccumulator.buildSnapshot())
            owner.firstFrameReceived = false
            val metrics = owner.metricsAccumulator.buildSnapshot()
            owner.applyMetricsSnapshot(metrics)
            val published = NumberUtils.recompute(metrics, false)
            owner.metricsFlow.value = published
            owner.publishMetrics(published, owner.rideStateMachine.state)
        }
        val guard = owner.reconnectGuard
        // The dialog state changes only if a guard exists and still reports reconnecting; the old
        // message is kept when the guard has no error text.
        if (guard != null && guard.isReconnecting()) {
            guard._state.update {
                it.copy(
                    phase = DialogVisibility.Failed,
                    message = guard.lastErrorMessage() ?: it.message,
                    failureResolution = CalibrationGridState.CONTINUE_WITHOUT_DEVICE,
                )
            }
        }
        owner.flowLogger.log("蓝牙重连失败 | GPS 继续采集 | 保持评分累计与当前订单")
    }
}
