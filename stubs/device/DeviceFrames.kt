/*
 * Stand-in for the scooter's sensor device: the device side of the link frame format, written on its
 * own from the format the app documents in scooter/link (the stand-in shares no code with the app).
 * Covers: encoding a frame, reassembling frames from GATT writes, and the little-endian field helpers
 * the device's payloads use. For tests and local runs only.
 *
 * A frame is AA AA, total length (2 bytes), command id (2 bytes), payload, CRC-16 (2 bytes); all
 * numbers little-endian. The length counts the whole frame (payload + 8). The CRC is CRC-16 with
 * polynomial 0x1021 and initial value 0 over the command id and payload.
 */
package stubs.device

import java.io.ByteArrayOutputStream

/** One frame as the device sees it: [command] id and [payload]. */
class DeviceFrame(val command: Int, val payload: ByteArray) {
    override fun toString(): String =
        "DeviceFrame(0x%04X, %s)".format(command, payload.joinToString(" ") { "%02X".format(it) })
}

object DeviceCodec {
    const val MAX_FRAME = 4096

    fun encode(command: Int, payload: ByteArray): ByteArray {
        val total = payload.size + 8
        require(total <= MAX_FRAME) { "frame too long: $total" }
        val out = ByteArray(total)
        out[0] = 0xAA.toByte()
        out[1] = 0xAA.toByte()
        putU16(out, 2, total)
        putU16(out, 4, command)
        payload.copyInto(out, 6)
        putU16(out, total - 2, crc16(out, 4, total - 2))
        return out
    }

    fun crc16(bytes: ByteArray, from: Int, to: Int): Int {
        var crc = 0
        for (i in from until to) {
            crc = crc xor ((bytes[i].toInt() and 0xFF) shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF }
        }
        return crc
    }

    fun u16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    fun u32(b: ByteArray, at: Int): Long = (u16(b, at).toLong()) or (u16(b, at + 2).toLong() shl 16)

    fun putU16(b: ByteArray, at: Int, v: Int) {
        b[at] = v.toByte()
        b[at + 1] = (v ushr 8).toByte()
    }
}

/**
 * Reassembles frames from the byte chunks the app writes. Bytes before a sync (AA AA), impossible
 * lengths and frames with a bad CRC are dropped, as firmware would.
 */
class DeviceFrameReader {
    private var buffer = ByteArray(0)

    fun clear() {
        buffer = ByteArray(0)
    }

    fun feed(chunk: ByteArray): List<DeviceFrame> {
        buffer += chunk
        val frames = mutableListOf<DeviceFrame>()
        var start = 0
        while (buffer.size - start >= 4) {
            if (buffer[start] != 0xAA.toByte() || buffer[start + 1] != 0xAA.toByte()) {
                start++
                continue
            }
            val total = DeviceCodec.u16(buffer, start + 2)
            if (total < 8 || total > DeviceCodec.MAX_FRAME) {
                start++
                continue
            }
            if (buffer.size - start < total) break
            val end = start + total
            if (DeviceCodec.crc16(buffer, start + 4, end - 2) == DeviceCodec.u16(buffer, end - 2)) {
                frames += DeviceFrame(DeviceCodec.u16(buffer, start + 4), buffer.copyOfRange(start + 6, end - 2))
            }
            start = end
        }
        buffer = buffer.copyOfRange(start, buffer.size)
        return frames
    }
}

/** Builds a payload field by field, little-endian. */
internal class PayloadWriter {
    private val out = ByteArrayOutputStream()
    fun u8(v: Int) = apply { out.write(v and 0xFF) }
    fun u16(v: Int) = apply { u8(v).u8(v ushr 8) }
    fun u32(v: Long) = apply { u16((v and 0xFFFF).toInt()).u16(((v ushr 16) and 0xFFFF).toInt()) }
    fun f32(v: Float) = u32(v.toRawBits().toLong() and 0xFFFFFFFFL)
    fun bytes(b: ByteArray) = apply { out.write(b) }
    fun build(): ByteArray = out.toByteArray()
}
