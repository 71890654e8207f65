package archive.zip

import buffer.BufferedByteReader
import buffer.ByteReader

import java.io.IOException

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

/**
 * Reads the extended timestamp extra field of a zip entry and stores the times in milliseconds.
 */
class ExtendedTimestampField(
        source: BufferedByteReader,
        private val modifyTime: Ref.ObjectRef<Long?>,
        private val accessTime: Ref.ObjectRef<Long?>,
        private val createTime: Ref.ObjectRef<Long?>,
    ) : Lambda<Unit>(2), (Int, Long) -> Unit {
        /**
         * The three refs are outputs. Only times whose flag bit is set are written; the others
         * keep their previous value.
         */
        private val source: ByteReader = source

        override fun invoke( tag: Int,  size: Long) {
            val dataSize: Long
            val flags: Int
            // Other tags are ignored. A size of zero cannot hold the flags byte, so it fails.
            if (tag != 0x5455) { // extended timestamp
                return
            } else if (size >= 1) {
                dataSize = size
            } else {
                throw IOException("bad zip: extended timestamp extra too short")
            }

            // extended timestamp "extra" data holds a flags byte followed by up to three 32 bit epoch seconds
            // flags is a bitwise OR of three optional bits:
            // bit 1: modify time
            flags = source.readByte().toInt()
            val modifyTimeBit = (flags and 0x1) == 1
            // bit 2: access time
            val accessTimeBit = (flags and 0x2) == 2
            // bit 3: create time
            val createTimeBit = (flags and 0x4) == 4

            // the length of the data we expect to read
            val expectedDataSize: Long =
                1L + (if (modifyTimeBit) 4L else 0L) +
                        (if (accessTimeBit) 4L else 0L) +
                        if (createTimeBit) 4L else 0L
            // Example: flags 0x5 needs 1 + 4 + 4 = 9 bytes. A larger size is accepted, but only
            // the expected bytes are read.
            if (dataSize < expectedDataSize) {
                throw IOException("bad zip: extended timestamp extra too short")
            }

            // for each flag, read the next date
            if (modifyTimeBit) {
                // Times follow in modify, access, create order, so these reads must keep that
                // order. Multiplying by 1000L keeps the milliseconds in Long.
                val value: Long = source.readIntLe() * 1000L
                modifyTime.element = value
            }
            if (accessTimeBit) {
                val value: Long = source.readIntLe() * 1000L
                accessTime.element = value
            }
            if (createTimeBit) {
                val value: Long = source.readIntLe() * 1000L
                createTime.element = value
            }
        }
    }
