/*
 * Accumulates bytes across calls and cuts them into CRC-checked frames, leaving an incomplete tail
 * buffered for the next call.
 */
package scooter.link

class FrameDecoder {
  /**
   * Kept between calls; leading bytes are dropped until two 0xAA bytes start it.
   */
  val buffer = mutableListOf<Byte>()

  fun decode(bytes: ByteArray): List<RideFrame> {
    buffer.addAll(bytes.toList())
    val frames = mutableListOf<RideFrame>()

    while (true) {
      if (buffer.size >= 2 && (buffer[0].toUByte() != 0xAA.toUByte() || buffer[1].toUByte() != 0xAA.toUByte())) {
        buffer.removeAt(0)
        continue
      }

      if (buffer.size < 4) break
      // Little-endian total packet length including header and CRC; bytes 0B 00 give 11.
      val totalLength = (buffer[2].toInt() and 0xFF) or ((buffer[3].toInt() and 0xFF) shl 8)

      // Eight is an empty payload's size; an out-of-range length drops one byte and
      // resynchronises.
      if (totalLength < 8 || totalLength > 4096) {
        buffer.removeAt(0)
        continue
      }

      if (buffer.size < totalLength) break

      val packet = buffer.subList(0, totalLength).toByteArray()
      // Removed before the CRC check, so a failing packet is discarded.
      buffer.subList(0, totalLength).clear()

      val receivedCrc = (packet[totalLength - 2].toInt() and 0xFF) or
              ((packet[totalLength - 1].toInt() and 0xFF) shl 8)

      // CRC-16 (poly 0x1021, init 0) over command id and payload
      var calculatedCrc = 0
      for (b in packet.copyOfRange(4, totalLength - 2)) {
        calculatedCrc = calculatedCrc xor ((b.toInt() and 0xFF) shl 8)
        repeat(8) {
          val shifted = calculatedCrc shl 1
          calculatedCrc = (if (calculatedCrc and 0x8000 != 0) shifted xor 0x1021 else shifted) and 0xFFFF
        }
      }

      if (receivedCrc != calculatedCrc) continue

      val commandId = (packet[4].toInt() and 0xFF) or ((packet[5].toInt() and 0xFF) shl 8)
      val payload = packet.slice(6 until totalLength - 2).toByteArray()

      frames.add(RideFrame(commandId, payload))
    }

    return frames
  }

  /**
   * Exposes encode via the FrameDecoder name.
   */
  companion object : FrameEncoder()
}
