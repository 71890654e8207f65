/*
 * Builds a dashboard log entry from five mutable fields: connection state, acceleration, metrics
 * snapshot, ride accumulator and session state. The log writer then receives it. Callers set these
 * fields, then call logDashboard with the trigger that caused the write. Ride totals come from the
 * accumulator, with mileage converted from meters to km. Slope, score, posture and sensor angles
 * come from the metrics snapshot. Neither lock nor activeStates is used inside this class.
 */
package app.ride5

import app.ride2.DeviceState
import app.ride3.ConnectionState
import app.ride6.FreeRideSnapshot
import app.time.TimeProvider
import java.util.Locale

class RideDashboardLogger(
    private val logger: RideLogWriter,
    timeProvider: TimeProvider,
) {
    /**
     * logDashboard reads the fields without synchronizing on this object.
     */
    val lock = Any()

    var connectionState: ConnectionState? = null
    var accelerationMps2: Float = 0f
    var metrics = RideMetricsSnapshot()
    var accumulator = FreeRideSnapshot()
    var sessionState: DeviceState = DeviceState.IDLE

    fun logDashboard(trigger: RideTrigger) {
        // Each field is read once into a local, so a value checked and then used, such as the
        // accumulator's speed, comes from the same object.
        val nextMetrics = metrics
        val nextAccumulator = accumulator
        val nextState = sessionState
        val logEntry =
            RideDashboardLogEntry(
                trigger = trigger,
                sessionState = nextState,
                connectionState = connectionState,
                speedKmh =
                    if (nextAccumulator.hasLocationSample || nextAccumulator.speedKmh > 0.0) {
                        // The accumulator's speed wins when it has a location sample or a positive
                        // speed, and negatives are clamped to 0.
                        nextAccumulator.speedKmh.toFloat().coerceAtLeast(0f)
                    } else {
                        // For example, an accumulator at 0.0 km/h with no location sample falls
                        // back to the metrics speed.
                        nextMetrics.speedKmh.toFloat().coerceAtLeast(0f)
                    },
                accelerationMps2 = accelerationMps2,
                slopePercent = nextMetrics.slopeGradePercent,
                slopeLevel = nextMetrics.displaySlopeLevel ?: nextMetrics.slopeLevel,
                displayRealtimeSlope = nextMetrics.displayRealtimeSlope,
                score = nextMetrics.totalScore,
                cadence = nextMetrics.cadence,
                posture = nextMetrics.displayPosture ?: nextMetrics.posture,
                postureLabel =
                    (nextMetrics.displayPosture ?: nextMetrics.posture)?.let { posture ->
                        StatusLabels.lookupLabel(posture)
                            ?.let { label ->
                                // Posture 255 has no code prefix; 16..25 are shown as an uppercase hex code.
                                if (posture == 255) {
                                    label
                                } else {
                                    // The label is prefixed with the posture code, and the display
                                    // posture is preferred over the raw one.
                                    val code =
                                        if (posture in 16..25) {
                                            // Hex gives 16 as "10" and 25 as "19".
                                            posture.toString(16).uppercase(Locale.ROOT)
                                        } else {
                                            posture.toString()
                                        }
                                    // For example, posture 18 gives "12-" plus its label, and
                                    // posture 5 gives "5-" plus its label.
                                    code + "-" + label
                                }
                            }
                    },
                pitchDegrees = nextMetrics.pitchDegrees,
                rollDegrees = nextMetrics.rollDegrees,
                mileageKm = nextAccumulator.distanceMeters / 1000.0,
                elapsedSecs = nextAccumulator.elapsedSecs,
                caloriesKcal = nextAccumulator.caloriesKcal,
                hasLocationSample = nextAccumulator.hasLocationSample || nextMetrics.hasLocationSample,
                deviceMetricsAvailable = nextMetrics.deviceMetricsAvailable,
                speedSource = nextMetrics.speedSource,
            )
        // hasLocationSample in the entry is true if either the accumulator or the metrics snapshot
        // has one.
        logger.appendLog(logEntry)
    }

    /**
     * logDashboard does not check activeStates, so any filtering by state happens where it is
     * called.
     */
    companion object {
        /** Only these states write a log entry; the other fields are updated in every state. */
        val activeStates = setOf(DeviceState.ACTIVE, DeviceState.PAUSED)
    }
}
