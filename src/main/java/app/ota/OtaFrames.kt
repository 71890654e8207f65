/*
 * Builds OTA start and data payloads as RideFrame objects with codes 209 and 210, rejecting
 * invalid input with IllegalArgumentException first.
 */
package app.ota

import scooter.link.RideFrame

object OtaFrames {
    val VERSION_PATTERN = "[vV]?(\\d+)\\.(\\d+)\\.(\\d+)".toRegex()
    fun buildStartFrame(targetVersion: String, size: Int, sha256: ByteArray): RideFrame {
        if (size <= 0) throw IllegalArgumentException("OTA firmware must not be empty")
        if (sha256.size != 32) throw IllegalArgumentException("OTA SHA-256 must contain 32 bytes")
        // The start payload puts the firmware size in bytes 0-3, little-endian, and the digest in
        // bytes 4-35, leaving 36-37 for the version.
        val f = ByteArray(38); writeLittleEndian(size, f); sha256.copyInto(f, 4)
        val match = VERSION_PATTERN.matchEntire(targetVersion) ?: throw IllegalArgumentException("OTA target version must use [v]<major>.<minor>.<patch> format")
        // Major, minor and patch digits are concatenated into a single number
        val v = match.groupValues.drop(1).joinToString("").toIntOrNull() ?: throw IllegalArgumentException("OTA target version is invalid")
        // The joined digits are range-checked, so v1.2.3 packs to 123, 10.0.0 to 1000, and 6.55.36
        // gives 65536, which is rejected.
        if (v !in 0..0xFFFF) throw IllegalArgumentException("OTA target version exceeds uint16")
        f[36] = v.toByte(); f[37] = (v ushr 8).toByte(); return RideFrame(209, f)
    }
    fun buildDataFrame(offset: Int, bytes: ByteArray): RideFrame {
        if (offset < 0) throw IllegalArgumentException("OTA offset must not be negative")
        if (bytes.isEmpty()) throw IllegalArgumentException("OTA data frame must not be empty")
        if (bytes.size > 232) throw IllegalArgumentException("OTA data frame exceeds 232 bytes")
        // The data payload is a 4-byte little-endian offset followed by 1 to 232 data bytes.
        val f = ByteArray(bytes.size + 4); writeLittleEndian(offset, f); bytes.copyInto(f, 4); return RideFrame(210, f)
    }
    /**
     * Writes v least significant byte first into t[0..3]; t must hold at least four bytes.
     */
    fun writeLittleEndian(v: Int, t: ByteArray) { t[0] = v.toByte(); t[1] = (v ushr 8).toByte(); t[2] = (v ushr 16).toByte(); t[3] = (v ushr 24).toByte() }
}
