package app.navigation

import android.os.SystemClock
import okhttp3.Headers
import okhttp3.internal.addHeaderLenient
import java.util.function.BooleanSupplier
import java.io.EOFException

/**
 * The constructor picks the mode. Kind 1 reads headers from bP, with bitVal starting at 262144 and
 * shrinking by each line's length. Kind 2 is a bit set of 64-bit segments chained through bP. Kind
 * 3 times refreshes, with bitVal holding a start time or -1 while unset.
 */
internal class BitSetChain {
    val kind: Int

    var bitVal: Long = 0L

    var bP: Any? = null

    /** Kind 0, a throttle: the time of the last run (null before the first), kept in bP. */
    var lastRunAt: Any?
        get() = bP
        set(value) { bP = value }

    /** Kind 0: the least time between two runs, in ms (500). */
    val intervalMs: Long get() = bitVal

    constructor(source: okio.BufferedSource) {
        kind = 1
        this.bP = source
        bitVal = 1L shl 18
    }

    constructor(kind: Int) {
        this.kind = kind
        if (kind == 2) {
            bitVal = 0L
        } else {
            bitVal = 500L
        }
    }

    constructor(tS: BooleanSupplier) {
        kind = 3
        bitVal = -1L
        this.bP = tS
    }

    /**
     * Bits 64 and up go to the next segment, which is created on demand. For example, bit 130 is
     * bit 2 of the third segment.
     */
    fun setBit(bit: Int) {
        if (bit >= Long.SIZE_BITS) {
            ensureNext()
            (this.bP as BitSetChain).setBit(bit - Long.SIZE_BITS)
        } else {
            bitVal = bitVal or (1L shl bit)
        }
    }

    @Throws(EOFException::class)
    fun readHeaders(): Headers {
        val builder = Headers.Builder()
        // Read headers until empty line
        var line: String
        // Stops at the first empty line.
        while ((this.bP as okio.BufferedSource).readUtf8LineStrict(
                bitVal
            ).also { line = it }.length > 0
        ) {
            bitVal -= line.length.toLong()
            // The search starts at index 1, so a leading colon is never a name separator. That
            // case is handled below. For example, "a:b" gives name "a" and value "b".
            val i = line.indexOf(':', 1)
            if (i != -1) {
                addHeaderLenient(builder, line.substring(0, i), line.substring(i + 1))
            } else if (line[0] == ':') {
                addHeaderLenient(builder, "", line.substring(1)) // No header name, just value
            } else {
                // No colon at all: the whole line is the value under an empty name
                addHeaderLenient(builder, "", line)
            }
        }
        return builder.build()
    }

    /**
     * Never creates segments; a missing segment already reads as clear.
     */
    fun clearBit(bit: Int) {
        if (bit >= Long.SIZE_BITS) {
            (bP as BitSetChain?)?.clearBit(bit - Long.SIZE_BITS)
        } else {
            bitVal = bitVal and (1L shl bit).inv()
        }
    }

    fun getBit(bit: Int): Boolean {
        if (bit >= Long.SIZE_BITS) {
            ensureNext()
            return (bP as BitSetChain).getBit(bit - Long.SIZE_BITS)
        } else {
            return (bitVal and (1L shl bit)) != 0L
        }
    }

    /**
     * Removes a bit and shifts the higher ones down. For example, 0b1011 with bit 1 removed
     * becomes 0b101. The cleared bit makes the rotation act as an unsigned shift, so bit 63
     * becomes 0 until it is refilled from the next segment.
     */
    fun removeBit(bit: Int): Boolean {
        if (bit >= Long.SIZE_BITS) {
            ensureNext()
            return (bP as BitSetChain).removeBit(bit - Long.SIZE_BITS)
        }
        val mask = 1L shl bit
        val wasSet = (bitVal and mask) != 0L
        bitVal = bitVal and mask.inv()
        // Shift the higher bits down by one, keeping the lower ones
        val lowerMask = mask - 1L
        bitVal = (bitVal and lowerMask) or java.lang.Long.rotateRight(bitVal and lowerMask.inv(), 1)
        val next = bP as BitSetChain?
        if (next != null) {
            // Pull the first bit of the next segment into the top of this one
            if (next.getBit(0)) {
                setBit(63)
            }
            (bP as BitSetChain).removeBit(0)
        }
        return wasSet
    }

    fun clearAll() {
        bitVal = 0L
        if (bP != null) {
            (bP as BitSetChain).clearAll()
        }
    }

    /**
     * Counts the set bits below index bit. For example, 0b1011 with bit 2 gives 2. Without a next
     * segment, any bit of 64 or more counts this whole segment.
     */
    fun countBits(bit: Int): Int {
        if (bP == null) {
            // If there are no more segments, we only count up to 'bit' and assume rest are zero
            if (bit >= Long.SIZE_BITS) {
                return bitVal.countOneBits()
            }
            val msk = (1L shl bit) - 1L // Mask to consider only the first 'bit' bits
            return (bitVal and msk).countOneBits()
        }

        if (bit < Long.SIZE_BITS) {
            // If the requested bit is within this segment, count set bits up to 'bit'
            val msk = (1L shl bit) - 1L // Mask to consider only the first 'bit' bits
            return (bitVal and msk).countOneBits()
        }

        // If the requested bit is beyond this segment, count all bits in this one plus recursive call to next
        val nextCnt = (bP as BitSetChain).countBits(bit - 64)  // Recursively call for the next segment
        return bitVal.countOneBits() + nextCnt // Add count of this segment plus next segments
    }

    /**
     * Kind 2 prints later segments first, joined by "xx", each without leading zeros.
     */
    override fun toString(): String {
        when (kind) {
            2 -> {
                if (bP == null) {
                    return java.lang.Long.toBinaryString(bitVal)
                } else {
                    return bP.toString() + "xx" + java.lang.Long.toBinaryString(bitVal)
                }
            }
            else -> return super.toString()
        }
    }

    private fun ensureNext() {
        if (this.bP == null) {
            // 创建下一个分段
            this.bP = BitSetChain(2)
        }
    }


    /**
     * Kind 3 only. Gives 700 until bP is ready; the first ready read starts the clock. Up to 2
     * minutes gives 1000, up to 5 minutes gives 2000, and beyond that 4000. For example, 3 minutes
     * in gives 2000.
     */
    val refreshInterval: Int
        get() {
            val isInit = (bP as BooleanSupplier).asBoolean

            if (!isInit) {
                return 700
            }
            val uptimeMillis = SystemClock.uptimeMillis()
            if (bitVal == -1L) {
                bitVal = uptimeMillis
            }
            val deltaT = uptimeMillis - bitVal

            if (deltaT <= 2 * 60 * 1000L) { // 比如小于120秒
                return 1000 //每秒刷新
            }
            if (deltaT <= 5 * 60 * 1000L) { // 比如小于300秒
                return 2000 //每2秒刷新
            }

            return 4000 //每4秒刷新
        }

    /**
     * Shifts the bits at and above bit up by one. Old bit 63 is carried into bit 0 of the next
     * segment. An existing next segment is always shifted; a new one is made only for a set carry.
     */
    fun insertBit(bit: Int, value: Boolean) {
        if (bit >= Long.SIZE_BITS) {
            ensureNext()
            (bP as BitSetChain).insertBit(bit - Long.SIZE_BITS, value)
        } else {
            // 处理当前分段
            val originalBits = bitVal

            // 检查溢出
            var firstBitOfNextSegment = (originalBits and Long.MIN_VALUE) != 0L

            // 挪位
            val oldInfo = (1L shl bit) - 1L
            val nBit = (originalBits and oldInfo.inv()).shl(1)
            val oBit = (originalBits and oldInfo)
            val resultBits: Long = nBit or oBit

            // 插入新位
            bitVal = resultBits
            if (value) {
                // With bit below 64, these calls touch only this segment.
                setBit(bit)
            } else {
                clearBit(bit)
            }

            // 检查溢出，如果有溢出，递归调用下一个分段处理这个溢出位
            if (firstBitOfNextSegment
                || bP != null
            ) {
                ensureNext()
                (bP as BitSetChain).insertBit(
                    0,
                    firstBitOfNextSegment
                )
            }
        }
    }
}
