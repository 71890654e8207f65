/*
 * Carries one dashboard log record: session and connection state, speed and motion readings,
 * slope, posture, score and ride totals, built by RideDashboardLogger.logDashboard and passed to
 * RideLogWriter.appendLog.
 */
package app.ride5

import app.ride2.DeviceState
import app.ride3.ConnectionState

/**
 * Nullable fields stay null when the metrics snapshot had no value, and postureLabel is also null
 * when no label is found.
 */
data class RideDashboardLogEntry(
    val trigger: RideTrigger,
    val sessionState: DeviceState,
    val connectionState: ConnectionState?,
    val speedKmh: Float,
    val accelerationMps2: Float,
    val slopePercent: Double,
    val slopeLevel: Int?,
    val displayRealtimeSlope: Float?,
    val score: Int,
    val cadence: Int?,
    val posture: Int?,
    val postureLabel: String?,
    val pitchDegrees: Float?,
    val rollDegrees: Float?,
    val mileageKm: Double,
    val elapsedSecs: Int,
    val caloriesKcal: Int,
    val hasLocationSample: Boolean,
    val deviceMetricsAvailable: Boolean,
    val speedSource: SpeedSource
)
