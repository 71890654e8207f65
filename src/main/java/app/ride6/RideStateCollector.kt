/*
 * Dispatches emissions from several view-model flows by the type code fixed at construction. Code
 * 0 handles device states, 1 stats snapshots, 2 connection states and 3 connection/status pairs.
 * Code 4 is a bare recovery trigger, and any other code carries an integer ride status. Each
 * branch casts the untyped value, so a flow paired with the wrong code throws ClassCastException.
 */
package app.ride6

import app.ride2.DeviceState
import app.ride3.ConnectionState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// 视图模型各收集任务共用的收集器，type 决定处理哪一路数据流
internal class RideStateCollector(
    private val owner: RideViewModel,
    private val type: Int
) : FlowCollector<Any?> {
    // 设备状态：仅在跟踪开启时交给视图模型处理
    suspend fun applyDeviceState(state: DeviceState) {
        // Device states arriving while tracking is off are dropped, not queued.
        if (!owner.trackingDeviceState) return
        // Readiness is queried from the device manager on each emission, alongside the state it
        // arrived with.
        owner.onDeviceStateChanged(state, owner.deviceManager.checkReady())
    }

    override suspend fun emit(value: Any?) {
        when (type) {
            0 -> applyDeviceState(value as DeviceState)
            1 -> {
                val stats = value as FreeRideSnapshot
                // update applies the copy atomically against concurrent writers of uiState and
                // replaces only stats.
                owner.uiState.update { it.copy(stats = stats) }
            }
            2 -> {
                // Any state other than CONNECTED drops the pending sensor check and both pending
                // calibration reasons; only CONNECTED attempts recovery.
                if (value != ConnectionState.CONNECTED) {
                    owner.pendingSensorCheck = false
                    owner.rideSession.pendingInstallationReason = null
                    owner.rideSession.pendingPostureReason = null
                } else owner.attemptPendingCalibrationRecovery()
            }
            3 -> {
                val pair = value as Pair<*, *>
                val connectionState = pair.first as ConnectionState
                val control = pair.second as RideStatus
                if (connectionState == ConnectionState.CONNECTED) {
                    // The restoring flag is only cleared here, never set, so once a connected pair
                    // arrives it stays false for later pairs.
                    owner.restoringSessionState = false
                }
                owner.routeInfoState.value = NavHierarchy.buildRouteInfo(owner.deviceManager.currentDevice(), !HeartbeatMode.isIdle(control), connectionState, owner.restoringSessionState)
            }
            // The emitted value is ignored; each emission is only a trigger.
            4 -> owner.attemptPendingCalibrationRecovery()
            else -> {
                // Only status 2 starts the ride, and only while a start waits on calibration; a
                // null status never matches.
                val status = value as Int?
                if (owner.pendingStartAfterCalibration && status == 2) owner.startRideAfterCalibration()
            }
        }
    }
}
