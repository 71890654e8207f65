package scooter.link

/**
 * 0xA7 frame: the device's Flash storage count, the reply to a Flash status query.
 */
data class RideFrameValue(val rideFrame: Long) : BleMessage
