package app.ride3

import scooter.link.RideFrame

/**
 * This keeps a frame together with the generation value it was created under.
 */
data class FlashTransportFrame(val generation: Long, val frame: RideFrame)

/** The command byte of the frame. */
val FlashTransportFrame.code: Int get() = frame.commandId
