/*
 * Holds one immutable view of ride metrics. The defaults mean no data: no device metrics, no
 * location sample, zero speed from SpeedSource.NONE, null angles and posture.
 */
package app.ride5

/**
 * The dashboard logger prefers displaySlopeLevel and displayPosture over the raw values when they
 * are non-null, and logs slopeGradePercent rather than slopePercent.
 */
data class RideMetricsSnapshot(
    val deviceMetricsAvailable: Boolean = false,
    val hasLocationSample: Boolean = false,
    val speedKmh: Double = 0.0,
    val speedSource: SpeedSource = SpeedSource.NONE,
    val speedGpsCalibrated: Boolean = false,
    val displayAccelerationMps2: Float = 0f,
    val pitchDegrees: Float? = null,
    val rollDegrees: Float? = null,
    val slopeLevel: Int? = null,
    val displaySlopeLevel: Int? = null,
    val scoreSlopeLevel: Int? = null,
    val realtimeSlope: Float? = null,
    val displayRealtimeSlope: Float? = null,
    val cadence: Int? = null,
    val vehicleType: Int = 1,
    val posture: Int? = null,
    val displayPosture: Int? = null,
    val slopePercent: Int = 0,
    val slopeGradePercent: Double = 0.0,
    val postureScore: Int? = null,
    val postureChangeRequired: Boolean = false,
    val paceScore: Double? = null,
    val totalScore: Int = 0,
)
