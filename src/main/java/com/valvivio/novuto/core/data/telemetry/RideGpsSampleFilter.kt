package com.valvivio.novuto.core.data.telemetry

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Screens GPS fixes: stationary jitter and impossible cycling movements are dropped
 * from the ride track.
 *
 * The initial fix establishes the track origin. Later samples are compared with
 * the last accepted sample so dropped outliers cannot shift the comparison baseline.
 * While only the origin has been accepted, an impossible movement replaces it, so a
 * poor first fix can recover.
 */
object RideGpsSampleFilter {
    const val MINIMUM_SAMPLE_DISTANCE_METERS = 5.0
    const val MAX_CYCLING_SPEED_METERS_PER_SECOND = 25.0

    data class Sample(val latitude: Double, val longitude: Double, val timestampMs: Long)

    fun filter(samples: List<Sample>): List<Sample> {
        /**
         * Empty input gives an empty track; a single sample is returned as the origin.
         */
        if (samples.isEmpty()) return emptyList()

        val accepted = mutableListOf(samples.first())
        var lastAcceptedAt = samples.first().timestampMs

        samples.drop(1).forEach { sample ->
            val previous = accepted.last()
            val distance = haversineMeters(previous, sample)
            // Jitter under 5 m is dropped without moving lastAcceptedAt, so time keeps accruing
            // from the last accepted fix.
            if (distance < MINIMUM_SAMPLE_DISTANCE_METERS) return@forEach

            val elapsedSeconds = (sample.timestampMs - lastAcceptedAt) / 1_000.0
            // Equal or earlier timestamps give speed 0, so such a sample passes if it is at least
            // 5 m away. Example: 100 m in 2 s is 50 m/s, over 25, so it is rejected.
            val impliedSpeed = if (elapsedSeconds > 0) distance / elapsedSeconds else 0.0
            if (impliedSpeed > MAX_CYCLING_SPEED_METERS_PER_SECOND) {
                // Only the origin is ever replaced; later outliers are dropped.
                if (accepted.size == 1) {
                    // Re-anchor a poor first fix on the later sample.
                    accepted[0] = sample
                    lastAcceptedAt = sample.timestampMs
                }
                return@forEach
            }

            accepted += sample
            lastAcceptedAt = sample.timestampMs
        }

        return accepted
    }

    private fun haversineMeters(start: Sample, end: Sample): Double {
        val earthRadiusMeters = 6_371_000.0
        val deltaLatitude = Math.toRadians(end.latitude - start.latitude)
        val deltaLongitude = Math.toRadians(end.longitude - start.longitude)
        val startLatitude = Math.toRadians(start.latitude)
        val endLatitude = Math.toRadians(end.latitude)
        val a = sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
            cos(startLatitude) * cos(endLatitude) *
            sin(deltaLongitude / 2) * sin(deltaLongitude / 2)
        return 2 * earthRadiusMeters * atan2(sqrt(a), sqrt(1 - a))
    }
}
