/*
 * Implements ConnectionListener with empty handlers, so text and packet events are dropped.
 */
package app.ride3

import scooter.link.RideFrame

// 空日志记录器：不写入任何内容
object NoOpLogger : ConnectionListener {
    override fun onText(event: String, details: String) {}
    override fun onPacket(code: DeviceEventType, frame: RideFrame) {}
}
