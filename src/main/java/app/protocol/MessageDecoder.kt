/*
 * Turns one received frame into a typed message chosen by its command id and payload length. It
 * returns null when the command is unknown, the length isn't one the command accepts, or a code
 * byte is out of range. The length is checked before any byte is read, so an accepted length never
 * indexes past the payload. Single bytes are masked with 255 to read them as 0 to 255. Wider
 * fields come from readUShort and readUInt, which read little-endian from a byte offset.
 */
package app.protocol

import protocol.PostureKind
import protocol.ReasonKind
import scooter.link.BleIdle
import scooter.link.BleMessage
import scooter.link.Heartbeat
import scooter.link.PendingOrders
import scooter.link.PositionMeasurement
import scooter.link.PostureMessage
import scooter.link.PresenceMessage
import scooter.link.RawData
import scooter.link.ReasonWrapper
import scooter.link.RideData
import scooter.link.RideFrame
import scooter.link.RideFrameValue

/** 解析并返回结构化结果/状态。 */
fun decodeMessage(frame: RideFrame): BleMessage? {
    val data: ByteArray = frame.payload
    return when (frame.commandId) {
        161 -> {
            when (data.size) {
                // In the long heartbeat, bytes 0 to 4 are single values and 5 and 6 hold the
                // voltage. Bytes 8 to 11 hold the light level and 12 and 13 the version. Byte 14
                // is an extra value that exists only from 15 bytes up.
                14, 15, 16 -> {
                    val signalStrength = data[0].toInt() and 255
                    val installationFlag = data[1].toInt() and 255
                    val postureFlag = data[2].toInt() and 255
                    val rideStatus = data[3].toInt() and 255
                    val batteryPercent = data[4].toInt() and 255
                    // The low byte comes first, so bytes 0x34 then 0x12 give 0x1234.
                    val voltageDecivolts = readUShort(5, data)
                    // In the 16-byte form the charging byte moves from index 7 to the last byte,
                    // index 15.
                    val chargingStatus = data[if (data.size == 16) 15 else 7].toInt() and 255
                    val ambientLightLux = readUInt(8, data)
                    // Only the last three decimal digits are kept and then split into a dotted
                    // version. For example, raw 1234 becomes 234 and then "2.3.4".
                    val versionCode = readUShort(12, data) % 1000
                    Heartbeat(
                        signalStrength,
                        installationFlag,
                        postureFlag,
                        batteryPercent,
                        rideStatus,
                        voltageDecivolts,
                        chargingStatus,
                        ambientLightLux,
                        "${versionCode / 100}.${versionCode / 10 % 10}.${versionCode % 10}",
                        if (data.size >= 15) data[14].toInt() and 255 else null,
                    )
                }

                // The short forms fill only the leading parameters. Here the fourth and fifth
                // arguments take bytes 4 and 3, the same order in which the long form passes
                // battery and ride status.
                5 -> Heartbeat(
                    data[0].toInt() and 255,
                    data[1].toInt() and 255,
                    data[2].toInt() and 255,
                    data[4].toInt() and 255,
                    data[3].toInt() and 255,
                )

                4 -> Heartbeat(
                    data[0].toInt() and 255,
                    data[1].toInt() and 255,
                    data[2].toInt() and 255,
                    data[3].toInt() and 255,
                )

                else -> null
            }
        }

        // Only an empty payload counts as idle; a payload of any length gives null.
        162 -> if (data.isEmpty()) BleIdle else null
        166 -> when (data.size) {
            // Any nonzero byte counts as present, not only 1.
            1 -> PresenceMessage(personPresent = data[0].toInt() != 0)
            else -> null
        }

        168 -> when (data.size) {
            1 -> when (data[0].toInt() and 255) {
                0 -> PostureMessage(kind = PostureKind.INSTALLATION)
                1 -> PostureMessage(kind = PostureKind.POSTURE)
                else -> null
            }

            else -> null
        }

        169 -> when (data.size) {
            // Codes 0 to 2 map to the three reasons; any other code gives null.
            1 -> when (data[0].toInt() and 255) {
                0 -> ReasonWrapper(reason = ReasonKind.TOO_CLOSE_TO_SENSOR)
                1 -> ReasonWrapper(reason = ReasonKind.TOO_FAR_FROM_SENSOR)
                2 -> ReasonWrapper(reason = ReasonKind.PERSON_NOT_DETECTED)
                else -> null
            }

            else -> null
        }

        164 -> when (data.size) {
            // The 88 bytes are 64 one-byte readings followed by six 4-byte values at offsets 64,
            // 68 and so on up to 84, which ends at byte 87. toInt keeps the low 32 bits, so a
            // value with bit 31 set comes out negative.
            88 -> {
                val tof = (0 until 64).map { i -> data[i].toInt() and 255 }
                RawData(
                    tof = tof,
                    ax = readUInt(64, data).toInt(),
                    ay = readUInt(68, data).toInt(),
                    az = readUInt(72, data).toInt(),
                    gx = readUInt(76, data).toInt(),
                    gy = readUInt(80, data).toInt(),
                    gz = readUInt(84, data).toInt(),
                )
            }

            else -> null
        }

        // Lengths 162, 166 and 167 share one layout. Order and timestamp sit at offsets 0 and 4,
        // six floats at 8 to 31 are read from their IEEE bits, and 64 two-byte readings fill 32 to
        // 159. Posture and slope level are bytes 160 and 161. With 166 bytes a float slope is
        // added at 162, and with 167 bytes a cadence byte at 166 as well.
        163 -> when (data.size) {
            in intArrayOf(162, 166, 167) -> RideData(
                rideOrder = readUInt(0, data).toInt(),
                timestampSeconds = readUInt(4, data),
                ax = Float.fromBits(readUInt(8, data).toInt()),
                ay = Float.fromBits(readUInt(12, data).toInt()),
                az = Float.fromBits(readUInt(16, data).toInt()),
                gx = Float.fromBits(readUInt(20, data).toInt()),
                gy = Float.fromBits(readUInt(24, data).toInt()),
                gz = Float.fromBits(readUInt(28, data).toInt()),
                tof = (0 until 64).map { i -> readUShort(i * 2 + 32, data) },
                posture = data[160].toInt() and 255,
                slopeLevel = data[161].toInt() and 255,
                realtimeSlope = if (data.size >= 166) Float.fromBits(readUInt(162, data).toInt()) else null,
                cadence = if (data.size == 167) data[166].toInt() and 255 else null,
            )

            else -> null
        }

        182 -> when {
            // Any multiple of 4, zero included, is read as a list of orders. For example, 8 bytes
            // give two orders read at offsets 0 and 4, and an empty payload gives an empty list.
            data.size % 4 == 0 -> PendingOrders(
                rideOrders = (data.size / 4).let { count ->
                    (0 until count).map { i -> readUInt(i * 4, data).toInt() }
                },
            )
            else -> null
        }

        167 -> when (data.size) {
            // The 4-byte value is kept as a Long, so unlike the fields converted with toInt it
            // never turns negative.
            4 -> RideFrameValue(rideFrame = readUInt(0, data))
            else -> null
        }

        165 -> when (data.size) {
            8 -> {
                // The light level sits at the unaligned offset 3, covering bytes 3 to 6. A level
                // above 100000 rejects the whole frame instead of being clamped.
                val ambientLight = readUInt(3, data)
                when {
                    ambientLight <= 100000L -> PositionMeasurement(
                        overlapped = data[0].toInt() and 255,
                        row = data[1].toInt() and 255,
                        column = data[2].toInt() and 255,
                        ambientLight = ambientLight.toInt(),
                        obstacleFlag = data[7].toInt() and 255,
                    )
                    else -> null
                }
            }
            else -> null
        }

        else -> null
    }
}

/** 以小端序读取无符号 16 位整数。 */
private fun readUShort(offset: Int, bytes: ByteArray): Int =
    ((bytes[offset + 1].toInt() and 0xff) shl 8) or (bytes[offset].toInt() and 0xff)

/** 以小端序读取无符号 32 位整数。 */
private fun readUInt(offset: Int, bytes: ByteArray): Long =
    ((bytes[offset + 3].toInt() and 0xff).toLong() shl 24) or
        ((bytes[offset + 2].toInt() and 0xff).toLong() shl 16) or
        ((bytes[offset + 1].toInt() and 0xff).toLong() shl 8) or
        (bytes[offset].toInt() and 0xff).toLong()
