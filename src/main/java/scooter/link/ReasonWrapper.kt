package scooter.link

import protocol.ReasonKind

/**
 * 0xA9 frame: why the calibration failed.
 */
data class ReasonWrapper(val reason: ReasonKind) : BleMessage
