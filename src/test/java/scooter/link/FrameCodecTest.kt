/*
 * Round-trips frames through FrameDecoder.encode and a FrameDecoder instance, which keeps
 * unfinished input between decode calls. A frame is two 0xAA sync bytes, a little-endian total
 * length, a little-endian command id, the payload and a little-endian CRC.
 */
package scooter.link

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The link's frame codec as RideBleManager uses it: FrameDecoder.encode out, decode of notified chunks in. */
class FrameCodecTest {
  @Test
  fun frameSplitAcrossNotificationsIsReassembled() {
    val bytes = FrameDecoder.encode(RideFrame(0x0102, byteArrayOf(1, 2, 3)))
    // 2 sync + 2 length + 2 command + 3 payload + 2 CRC gives 11 bytes, and the length field
    // counts the whole frame, so its low byte is 11.
    assertEquals(11, bytes.size)
    assertEquals(0xAA.toByte(), bytes[0])
    assertEquals(11, bytes[2].toInt())

    val decoder = FrameDecoder()
    // Five bytes end inside the command id, so nothing comes out until the rest arrives.
    assertTrue(decoder.decode(bytes.copyOfRange(0, 5)).isEmpty())
    val frames = decoder.decode(bytes.copyOfRange(5, bytes.size))
    assertEquals(1, frames.size)
    assertEquals(0x0102, frames[0].commandId)
    assertArrayEquals(byteArrayOf(1, 2, 3), frames[0].payload)
  }

  @Test
  fun noiseAndBadCrcFramesAreDropped() {
    val good = FrameDecoder.encode(RideFrame(7, byteArrayOf(9)))
    // Bumping the last byte, the CRC's high byte, fails only that frame's check.
    val bad = FrameDecoder.encode(RideFrame(8, byteArrayOf(9))).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
    val frames = FrameDecoder().decode(byteArrayOf(0x01, 0x02) + bad + good)
    assertEquals(listOf(7), frames.map { it.commandId })
  }

  @Test
  fun crcIsCrc16XmodemOverCommandAndPayload() {
    // Command 0x3231 goes out as "12"; with payload "3456789" the CRC covers "123456789": 0x31C3.
    val bytes = FrameDecoder.encode(RideFrame(0x3231, "3456789".toByteArray()))
    assertArrayEquals(byteArrayOf(0xC3.toByte(), 0x31), bytes.copyOfRange(bytes.size - 2, bytes.size))
  }

  @Test
  fun falseSyncLengthsAreSkippedAndBackToBackFramesAllDecode() {
    // Length 0x1001 = 4097 is over the 4096-byte largest frame and 7 is under the 8-byte minimum,
    // so both headers are skipped before a.
    val tooLong = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x01, 0x10) // 4097
    val tooShort = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0x07, 0x00)
    val a = FrameDecoder.encode(RideFrame(0xA1, byteArrayOf(1)))
    // 8 framing bytes plus 4088 payload bytes make exactly 4096.
    val b = FrameDecoder.encode(RideFrame(0xA3, ByteArray(4088) { it.toByte() }))
    val frames = FrameDecoder().decode(tooLong + tooShort + a + b)
    assertEquals(listOf(0xA1, 0xA3), frames.map { it.commandId })
    assertEquals(4088, frames[1].payload.size)
    // One more payload byte would need length 4097, so encode refuses it.
    assertThrows(IllegalArgumentException::class.java) { FrameDecoder.encode(RideFrame(0xA3, ByteArray(4089))) }
  }

  @Test
  fun anEmptyPayloadFrameOfTheMinimumEightBytesDecodes() {
    val bytes = FrameDecoder.encode(RideFrame(0xB9, ByteArray(0)))
    assertEquals(8, bytes.size)
    val frames = FrameDecoder().decode(bytes)
    assertEquals(listOf(0xB9), frames.map { it.commandId })
    assertEquals(0, frames[0].payload.size)
  }

  @Test
  fun aFrameSplitInsideItsHeaderKeepsItsFirstSyncByteForTheNextRead() {
    val bytes = FrameDecoder.encode(RideFrame(0xA2, byteArrayOf(5)))
    val decoder = FrameDecoder()
    // The read ends after the first sync byte, then after the length's low byte.
    assertTrue(decoder.decode(bytes.copyOfRange(0, 1)).isEmpty())
    assertTrue(decoder.decode(bytes.copyOfRange(1, 3)).isEmpty())
    val frames = decoder.decode(bytes.copyOfRange(3, bytes.size))
    assertEquals(listOf(0xA2), frames.map { it.commandId })
    assertArrayEquals(byteArrayOf(5), frames[0].payload)
  }
}
