package app.ride3

import scooter.link.BleMessage

/**
 * Event published by the heartbeat client on its messages flow.
 */
interface BleEvent

/**
 * A raw frame from the device, published before it is decoded.
 */
class FrameReceived(val commandId: Int, val payload: ByteArray) : BleEvent

/**
 * A decoded device message.
 */
data class DeviceMessage(val message: BleMessage) : BleEvent

/**
 * A BLE operation failed with [message].
 */
data class ErrorState(val message: String) : BleEvent

/**
 * Automatic reconnection gave up after its last attempt.
 */
class ReconnectFailed : BleEvent
