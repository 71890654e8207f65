package scooter.link

import protocol.PostureKind

/**
 * 0xA8 frame: the device requests a new calibration of [kind].
 */
data class PostureMessage(val kind: PostureKind) : BleMessage
