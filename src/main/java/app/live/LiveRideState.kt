package app.live

import app.ride2.DeviceState

/** 实时骑行状态：通知栏与 H5 页面读取的同一份快照。 */
data class LiveRideState(
    val status: DeviceState = DeviceState.IDLE,
    val speedKmh: Double = 0.0,
    val updatedAt: Long = 0L,
) {
    /** A ride counts as live while it is running or paused. */
    val active: Boolean get() = status == DeviceState.ACTIVE || status == DeviceState.PAUSED
}
