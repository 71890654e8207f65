/*
 * Classifies a stream of accelerometer readings over a sliding 2.5 second window. Each classify
 * call stores the raw reading along with the change in the filtered values since the previous
 * call, then drops samples older than the window. It judges the window by the variance of the raw
 * readings and a jerk score built from those changes. State persists between calls, so readings
 * must arrive in time order.
 */
package app.ride2

import java.util.ArrayDeque
import kotlin.math.abs

class MotionDetector {
    private data class Sample(
        val timestampMillis: Long,
        val rawX: Float,
        val rawY: Float,
        val rawZ: Float,
        val dx: Float,
        val dy: Float,
        val dz: Float
    )

    private var lastX: Float? = null
    private var lastY: Float? = null
    private var lastZ: Float? = null
    private val window = ArrayDeque<Sample>()

    fun classify(
        timestampMillis: Long,
        rawX: Float,
        rawY: Float,
        rawZ: Float,
        filteredX: Float,
        filteredY: Float,
        filteredZ: Float
    ): Boolean? {
        val previousX = lastX
        val previousY = lastY
        val previousZ = lastZ
        lastX = filteredX
        lastY = filteredY
        lastZ = filteredZ
        // The first reading after construction or reset has no predecessor, so its deltas are
        // zero.
        val dx = if (previousX == null) 0f else filteredX - previousX
        val dy = if (previousY == null) 0f else filteredY - previousY
        val dz = if (previousZ == null) 0f else filteredZ - previousZ
        window.addLast(Sample(timestampMillis, rawX, rawY, rawZ, dx, dy, dz))
        // A sample stamped exactly at the cutoff stays: at t=10,000 the cutoff is 7,500, and only
        // samples before 7,500 are removed.
        val cutoff = timestampMillis - WINDOW_MILLIS
        while (window.isNotEmpty() && window.first().timestampMillis < cutoff) {
            window.removeFirst()
        }
        if (window.size < MIN_SAMPLES) return null
        val spanMillis = window.last().timestampMillis - window.first().timestampMillis
        // A short window needs more samples: with a span under 1,250 ms, 5 to 7 samples still give
        // null, while 8 or more are judged.
        if (spanMillis < WINDOW_MILLIS / 2 && window.size < 8) return null

        val maxRawAbs = window.maxOf { maxAbs(it.rawX, it.rawY, it.rawZ) }
        val maxAccelDelta = window.maxOf { maxAbs(it.dx, it.dy, it.dz) }
        // When every raw value and every delta stays under ZERO_EPSILON there is no signal, so no
        // decision is made.
        if (maxRawAbs < ZERO_EPSILON && maxAccelDelta < ZERO_EPSILON) return null

        val count = window.size.toDouble()
        val meanX = window.sumOf { it.rawX.toDouble() } / count
        val meanY = window.sumOf { it.rawY.toDouble() } / count
        val meanZ = window.sumOf { it.rawZ.toDouble() } / count
        // Mean squared distance of each raw reading from the mean vector, summed over the three
        // axes.
        val rawVariance = window.sumOf {
            val dx = it.rawX - meanX
            val dy = it.rawY - meanY
            val dz = it.rawZ - meanZ
            dx * dx + dy * dy + dz * dz
        } / count
        // Mean squared delta over all samples but the first; the z component is damped.
        val jerkScore = window
            .asSequence()
            .drop(1)
            .map { sample ->
                val dx = sample.dx
                val dy = sample.dy
                val dz = sample.dz * 0.25f
                (dx * dx + dy * dy + dz * dz).toDouble()
            }
            .average()
            .takeIf { !it.isNaN() }
            ?: 0.0

        // false while moving, null when the signal is flat, true otherwise.
        return when {
            // Either measure above its threshold means moving even if the other is flat; the
            // flat-variance check is reached only when neither threshold is exceeded.
            rawVariance > MOVING_VARIANCE_THRESHOLD || jerkScore > MOVING_JERK_THRESHOLD -> false
            rawVariance < ZERO_VARIANCE_THRESHOLD -> null
            else -> true
        }
    }

    /** Forgets the window and the last readings, so the next call starts a fresh window. */
    fun reset() {
        window.clear()
        lastX = null
        lastY = null
        lastZ = null
    }

    private fun maxAbs(first: Float, second: Float, third: Float): Float {
        return maxOf(abs(first), abs(second), abs(third))
    }

    private companion object {
        const val WINDOW_MILLIS = 2_500L
        const val MIN_SAMPLES = 5
        const val MOVING_VARIANCE_THRESHOLD = 0.008
        const val ZERO_VARIANCE_THRESHOLD = 0.00000001
        const val MOVING_JERK_THRESHOLD = 12.0
        const val ZERO_EPSILON = 0.00001f
    }
}
