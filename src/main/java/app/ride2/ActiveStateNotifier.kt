/*
 * Reports one location fix to the session controller, and appends it to the track only while the
 * ride state is ACTIVE.
 */
package app.ride2

import app.map.GeoPoint

/** 先处理位置样本；骑行进行中时再写入轨迹。 */
internal class ActiveStateNotifier(
    private val owner: RideSessionController,
    private val command: GeoPoint,
) {
    suspend fun run() {
        owner.onLocationSample(command, null)
        if (owner.rideStateMachine.state == DeviceState.ACTIVE) owner.trackStore?.addSample(command)
    }
}
