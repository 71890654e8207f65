package app.logging

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import scooter.link.FrameDecoder
import scooter.link.RideFrame

/**
 * One line of the device flash log: time, command id and the encoded frame as space-separated
 * hex, in the same shape as the BLE interaction logs.
 */
fun formatFrameLine(nowMillis: Long, frame: RideFrame): String {
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(nowMillis))
    val frameHex = FrameDecoder.encode(frame).joinToString(" ") { "%02X".format(it) }
    return "%s | 0x%04X | %s".format(time, frame.commandId and 0xFFFF, frameHex)
}
