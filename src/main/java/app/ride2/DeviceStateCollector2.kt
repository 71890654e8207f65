/*
 * Routes three streams into the ride session controller by kind: connection states, device
 * messages and RideData frames. RideData goes to onDeviceFrame whether it arrives alone or inside
 * a DeviceMessage, and any other message payload goes to the state machine's telemetry handler. On
 * any state other than CONNECTED it stops the device job, clears device-side metrics under
 * rideMutex and publishes them again.
 */
package app.ride2

import app.camera.state.MathUtils
import app.ride.util.NumberUtils
import app.ride3.BleEvent
import app.ride3.ConnectionState
import app.ride3.DeviceMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import scooter.link.RideData

/**
 * kind 0 收连接状态，kind 1 收设备消息，其余情况收 [RideData]。
 */
internal class DeviceStateCollector2(private val owner: RideSessionController, private val kind: Int) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> handleConnectionState(value as ConnectionState)
            // Events that are not DeviceMessage are ignored here.
            1 -> { val event = value as BleEvent; if (event is DeviceMessage) if (event.message is RideData) owner.onDeviceFrame(event.message) else owner.rideStateMachine.handleTelemetry(event.message, null) }
            else -> (value as RideData?)?.let { owner.onDeviceFrame(it) }
        }
    }

    /**
     * 连接建立时只更新后台扫描；断开时清掉设备侧指标并重新发布，
     * 会话未绑定设备时再重置状态映射，最后更新后台扫描。
     */
    private suspend fun handleConnectionState(state: ConnectionState) {
        owner.flowLogger.log("设备连接状态 | $state")
        // CONNECTED returns early, so nothing is cleared or republished when a link comes up.
        if (state == ConnectionState.CONNECTED) { owner.updateBackgroundScan(); return }
        owner.cancelDeviceJob()
        owner.rideMutex.withLock(null) {
            owner.firstFrameReceived = false
            // The device's last cadence and stillness go with it, so GPS fixes are not held as standing.
            owner.trackStore?.apply { cadence = null; moving = null }
            val metrics = owner.metricsAccumulator.buildSnapshot()
            owner.applyMetricsSnapshot(metrics)
            val published = NumberUtils.recompute(metrics, false)
            owner.metricsFlow.value = published
            owner.publishMetrics(published, owner.rideStateMachine.state)
        }
        // 会话已有设备序列号时跳过重置
        if (owner.rideStateMachine.session?.deviceSn?.isNotBlank() != true) owner.sessionMutex.withLock(null) { owner.stateTracker.reset() }
        owner.updateBackgroundScan()
    }
}
