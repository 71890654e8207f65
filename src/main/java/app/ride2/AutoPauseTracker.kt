/*
 * Decides when a ride should auto-pause or auto-resume from a stream of location fixes and motion
 * signals. Each onLocationUpdate call branches on the device state. While ACTIVE it times zero GPS
 * speed and STOPPED classifications and returns PAUSE. While PAUSED it measures displacement from
 * the first fix of the pause and returns RESUME once classification says MOVING. Each branch keeps
 * its own timers and points in the fields and clears the other branch's fields, so switching state
 * carries no old timing across. Any other state, and every PAUSE or RESUME, calls reset.
 */
package app.ride2

import app.map.GeoPoint
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class AutoPauseTracker {

    /**
     * First fix of the current paused stretch; resume displacement is measured from it, since it
     * is only replaced on seeding or after an implausible jump.
     */
    private var lastPoint: GeoPoint? = null
    private var lastPointTime: Long? = null
    /**
     * Previous accepted paused fix, used only to check that the average speed of each new jump is
     * plausible.
     */
    private var anchorPoint: GeoPoint? = null
    private var anchorTime: Long? = null
    /**
     * Start of the current run of STOPPED classifications while active; any other classification
     * clears it.
     */
    private var stoppedSince: Long? = null
    private var zeroSpeedSince: Long? = null
    /**
     * Start of the short active displacement window; it stays fixed until more than 8 s pass, so
     * displacement grows across the window.
     */
    private var speedSamplePoint: GeoPoint? = null
    private var speedSampleTime: Long? = null

    fun onLocationUpdate(
        state: DeviceState,
        point: GeoPoint,
        timeMs: Long,
        signals: RideMotionSignals
    ): AutoPauseResult {
        return when (state) {
            DeviceState.ACTIVE -> {
                lastPoint = null
                lastPointTime = null
                anchorPoint = null
                anchorTime = null
                if (signals.gpsSpeedKmh <= 0.0) {
                    if (zeroSpeedSince == null) {
                        zeroSpeedSince = timeMs
                    }
                    // Example: speed first reads zero at t=1000 ms; at t=11000 ms the 10000 ms
                    // hold is reached and PAUSE is returned before any classification.
                    if (timeMs - zeroSpeedSince!! >= PAUSE_SPEED_HOLD_MS) {
                        reset()
                        return AutoPauseResult.PAUSE
                    }
                } else {
                    zeroSpeedSince = null
                }
                val sample = speedSamplePoint
                val sampleTime = speedSampleTime
                val displacement = when {
                    sample == null || sampleTime == null -> {
                        speedSamplePoint = point
                        speedSampleTime = timeMs
                        0.0
                    }

                    // Once the window is exceeded the sample restarts at this fix, and this call
                    // reports zero displacement.
                    timeMs - sampleTime > PAUSE_SPEED_WINDOW_MS -> {
                        speedSamplePoint = point
                        speedSampleTime = timeMs
                        0.0
                    }

                    else -> distanceMeters(sample, point)
                }
                val classification = classifyMotion(
                    signals = signals.copy(
                        shortWindowDisplacementMeters = displacement
                    ),
                    threshold = SpeedThreshold(displacementMeters = 0.0),
                    strict = false
                )
                when (classification) {
                    MotionClassification.STOPPED -> {
                        if (stoppedSince == null) {
                            stoppedSince = timeMs
                        }
                        val stopDuration = timeMs - stoppedSince!!
                        // Example: STOPPED since t=2000 ms pauses at the first STOPPED fix at or
                        // after t=7000 ms.
                        if (stopDuration >= PAUSE_STOP_DURATION_MS) {
                            reset()
                            AutoPauseResult.PAUSE
                        } else {
                            AutoPauseResult.NONE
                        }
                    }

                    MotionClassification.BORDERLINE -> {
                        stoppedSince = null
                        AutoPauseResult.NONE
                    }

                    MotionClassification.MOVING -> {
                        stoppedSince = null
                        AutoPauseResult.NONE
                    }
                }
            }

            DeviceState.PAUSED -> {
                stoppedSince = null
                zeroSpeedSince = null
                speedSamplePoint = null
                speedSampleTime = null
                val last = lastPoint
                val lastTime = lastPointTime
                // The first paused fix seeds both points and cannot resume on its own.
                if (last == null || lastTime == null) {
                    lastPoint = point
                    lastPointTime = timeMs
                    anchorPoint = point
                    anchorTime = timeMs
                    return AutoPauseResult.NONE
                }
                val anchor = anchorPoint
                val anchorTs = anchorTime
                if (anchor != null && anchorTs != null) {
                    val span = timeMs - anchorTs
                    val spanSeconds = span / 1000.0
                    // A fix implying an implausible jump restarts tracking from this point
                    val plausible = if (spanSeconds <= 0.0) {
                        // A timestamp equal to or earlier than the anchor's also reseeds, which
                        // keeps the division below from using zero.
                        false
                    } else {
                        // Example: 600 m from the anchor in 20 s is 30 m/s, over the 25 m/s limit,
                        // so the fix is rejected and tracking reseeds.
                        val meters = distanceMeters(anchor, point)
                        (meters / spanSeconds) <= RESUME_MAX_AVG_SPEED_MPS
                    }
                    if (!plausible) {
                        lastPoint = point
                        lastPointTime = timeMs
                        anchorPoint = point
                        anchorTime = timeMs
                        return AutoPauseResult.NONE
                    }
                }
                anchorPoint = point
                anchorTime = timeMs
                // Distance from the first paused fix, not the previous one, so small steps add up
                // across fixes.
                val displacement = distanceMeters(last, point)
                // The fix's own speed replaces the GPS speed signal; for example, 2 m/s becomes
                // 7.2 km/h.
                val classification = classifyMotion(
                    signals = signals.copy(
                        gpsSpeedKmh = point.speedMps * 3.6
                    ),
                    threshold = SpeedThreshold(displacementMeters = displacement),
                    strict = true
                )
                when (classification) {
                    MotionClassification.MOVING -> {
                        reset()
                        AutoPauseResult.RESUME
                    }

                    MotionClassification.STOPPED -> AutoPauseResult.NONE
                    MotionClassification.BORDERLINE -> AutoPauseResult.NONE
                }
            }

            else -> {
                // Any other state drops all tracking, so a later ACTIVE or PAUSED stretch starts
                // fresh.
                reset()
                AutoPauseResult.NONE
            }
        }
    }

    fun reset() {
        lastPoint = null
        lastPointTime = null
        anchorPoint = null
        anchorTime = null
        stoppedSince = null
        zeroSpeedSince = null
        speedSamplePoint = null
        speedSampleTime = null
    }

    private companion object {
        private const val PAUSE_STOP_DURATION_MS = 5_000L
        private const val PAUSE_SPEED_HOLD_MS = 10_000L
        private const val PAUSE_SPEED_WINDOW_MS = 8_000L
        private const val RESUME_MAX_AVG_SPEED_MPS = 25.0 // 90 km/h
        private const val EARTH_RADIUS_METERS = 6_371_000.0

        /**
         * Haversine great-circle distance on a sphere of mean Earth radius; for example, 0.001
         * degrees of latitude gives about 111 m.
         */
        private fun distanceMeters(from: GeoPoint, to: GeoPoint): Double {
            val dLat = Math.toRadians(to.latitude - from.latitude)
            val dLng = Math.toRadians(to.longitude - from.longitude)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(from.latitude)) * cos(Math.toRadians(to.latitude)) *
                sin(dLng / 2) * sin(dLng / 2)
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            return EARTH_RADIUS_METERS * c
        }
    }
}
