package app.ride2

import app.camera.state.MathUtils
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * 蓝牙重连失败后的收尾：清掉设备侧指标并重新发布，
 * 把重连状态标为失败、改为无设备继续，GPS 照常采集。
 */
internal class GpsResumeTask(private val owner2: RideSessionController) {
    suspend fun run() {
        val owner = owner2
        val state = owner.rideStateMachine.rideState
        // Only an ACTIVE or PAUSED ride is changed; any other state returns untouched.
        if (state != DeviceState.ACTIVE && state != DeviceState.PAUSED) return
        // The device job is cancelled first, then metrics are republished under rideMutex with the
        // device marked disconnected.
        owner.cancelDeviceJob()
        owner.rideMutex.withLock(null) {
            owner.applyMetrics(owner.metricsTracker.currentMetrics())
            owner.hasDeviceTelemetry = false
            val metrics = owner.metricsTracker.currentMetrics()
            owner.applyMetrics(metrics)
            val published = MathUtils.withDeviceConnected(metrics, false)
            owner.metricsFlow.value = published
            owner.publishMetrics(published, owner.rideStateMachine.rideState)
        }
        val guard = owner.reconnectGuard
        // The reconnect state is marked failed only while reconnecting; the old message stays when
        // lastErrorMessage is null.
        if (guard != null && guard.isReconnecting()) {
            guard.state.update {
                it.copy(
                    status = ReconnectStatus.Failed,
                    message = guard.lastErrorMessage() ?: it.message,
                    action = ReconnectAction.CONTINUE_WITHOUT_DEVICE,
                )
            }
        }
        owner.flowLogger.log("蓝牙重连失败 | GPS 继续采集 | 保持评分累计与当前订单")
    }
}
