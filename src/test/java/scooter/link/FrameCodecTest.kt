package scooter.link

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The link's frame codec as RideBleManager uses it: FrameDecoder.encode out, decode of notified chunks in. */
class FrameCodecTest {
  @Test
  fun frameSplitAcrossNotificationsIsReassembled() {
    val bytes = FrameDecoder.encode(RideFrame(0x0102, byteArrayOf(1, 2, 3)))
    assertEquals(11, bytes.size)
    assertEquals(0xAA.toByte(), bytes[0])
    assertEquals(11, bytes[2].toInt())

    val decoder = FrameDecoder()
    assertTrue(decoder.decode(bytes.copyOfRange(0, 5)).isEmpty())
    val frames = decoder.decode(bytes.copyOfRange(5, bytes.size))
    assertEquals(1, frames.size)
    assertEquals(0x0102, frames[0].commandId)
    assertArrayEquals(byteArrayOf(1, 2, 3), frames[0].payload)
  }

  @Test
  fun noiseAndBadCrcFramesAreDropped() {
    val good = FrameDecoder.encode(RideFrame(7, byteArrayOf(9)))
    val bad = FrameDecoder.encode(RideFrame(8, byteArrayOf(9))).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
    val frames = FrameDecoder().decode(byteArrayOf(0x01, 0x02) + bad + good)
    assertEquals(listOf(7), frames.map { it.commandId })
  }
}
