/*
 * Builds one wire packet from a RideFrame: 0xAA 0xAA header, little-endian total length and
 * command id, payload, then CRC.
 */
package scooter.link

open class FrameEncoder {
  fun encode(frame: RideFrame): ByteArray {
    val dataLength = frame.payload.size
    // Eight fixed bytes: header, length, command id and CRC; a 3-byte payload gives 11.
    val totalLength = dataLength + 8

    require(totalLength <= 4096)
    val bytes = ByteArray(totalLength)

    bytes[0] = 0xAA.toByte()
    bytes[1] = 0xAA.toByte()
    bytes[2] = (totalLength and 0xFF).toByte()
    bytes[3] = ((totalLength shr 8) and 0xFF).toByte()
    bytes[4] = (frame.commandId and 0xFF).toByte()
    bytes[5] = ((frame.commandId shr 8) and 0xFF).toByte()

    frame.payload.copyInto(bytes, 6)

    // CRC-16 (poly 0x1021, init 0) over command id and payload
    var crc = 0
    // Covers index 4 up to the CRC; for 3 payload bytes that is indices 4 to 8.
    for (b in bytes.copyOfRange(4, 6 + dataLength)) {
      crc = crc xor ((b.toInt() and 0xFF) shl 8)
      repeat(8) {
        val shifted = crc shl 1
        crc = (if (crc and 0x8000 != 0) shifted xor 0x1021 else shifted) and 0xFFFF
      }
    }

    bytes[totalLength - 2] = (crc and 0xFF).toByte()
    bytes[totalLength - 1] = ((crc shr 8) and 0xFF).toByte()

    return bytes
  }
}
