package scooter.link

/**
 * Empty 0xA2 frame: the device reports posture calibration complete.
 */
data object BleIdle : BleMessage
