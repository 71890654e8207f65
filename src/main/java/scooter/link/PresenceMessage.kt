package scooter.link

/**
 * 0xA6 frame: whether the device detects a rider.
 */
data class PresenceMessage(val personPresent: Boolean) : BleMessage
