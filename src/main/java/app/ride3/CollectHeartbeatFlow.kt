/*
 * Collects frames from the service's flash queue. A 0x18 frame stamps the alarm time and a 0x09
 * frame stamps the initialize time. Every frame is traced.
 */
package app.ride3

internal suspend fun BleHeartbeatManager.collectHeartbeatFlow() {
    service.flashQueue.collect { value ->
        val frame = value
        val code = frame.code
        if (code == 0x18) {
            lastAlarmAt = systemClock()
        } else if (code == 0x09) {
            lastInitializeAt = systemClock()
            // Only the first 0x09 frame is logged as an event, while later ones only refresh the
            // timestamp.
            if (!initialized) {
                initialized = true
                logEvent("RideBleHeartbeat", ConnectionAction.FRAME, LogStatus.INFO, "frame 09 initialize", frame = frame)
            }
        }
        logTrace(frame)
    }
}
