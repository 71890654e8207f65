package app.protocol

/**
 * Command ids of the link protocol.
 */
object ProtocolCommands {
    /**
     * Frames the device sends on its own, from the 0xA1 heartbeat to the 0xA9 calibration error.
     */
    val deviceCommandRange = 0xA1..0xA9
}
