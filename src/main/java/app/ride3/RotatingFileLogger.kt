/*
 * Writes each connection event as one line, formatted by SharedUtils.formatOtaLog, to a file
 * capped near 5 MB. onPacket turns a frame into hex details and passes them through onText, so
 * every write takes the same lock and rotates first when needed.
 */
package app.ride3

import app.support.SharedUtils
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import scooter.link.FrameDecoder
import scooter.link.RideFrame

class RotatingFileLogger(private val file: File) : ConnectionListener {
    /**
     * Interned so that instances for the same absolute path, including FileLogger, share one lock.
     */
    private val path = file.absolutePath.intern()
    // 日志时间戳使用系统当前时间
    private val clock: () -> Long = System::currentTimeMillis

    override fun onText(event: String, details: String) {
        synchronized(path) {
            val line = SharedUtils.formatOtaLog(clock(), event, details) + System.lineSeparator()
            file.parentFile?.mkdirs()
            if (file.exists() && (file.length() + line.toByteArray().size) > 5L * 1024 * 1024) {
                rotate()
            }
            file.appendText(line)
        }
    }

    override fun onPacket(code: DeviceEventType, frame: RideFrame) {
        val frameHex = FrameDecoder.encode(frame).joinToString(" ") { "%02X".format(it) }
        val details = "0x%04X | %s".format(frame.commandId and 0xFFFF, frameHex)
        this.onText(code.label, details)
    }

    fun rotate() {
        // Moves .1 to .2 first, then the live file to .1, so that .1 is never overwritten before
        // it is moved.
        for (i in 2 downTo 1) {
            val src = if (i == 1) file else File("${file.path}.${i - 1}")
            if (src.exists()) {
                Files.move(src.toPath(), File("${file.path}.$i").toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }
}
