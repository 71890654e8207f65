package app.ride.util

import app.ride5.RideMetricsSnapshot

object NumberUtils {
    /**
     * Marks whether [snapshot] carries live device readings. Without them the device-side fields
     * (angles, slope, cadence, posture and the posture score) are cleared and the total score falls
     * back to the pace score, as RideTracker reports before its first sensor reading.
     */
    fun recompute(snapshot: RideMetricsSnapshot, withDeviceData: Boolean): RideMetricsSnapshot {
        if (withDeviceData) {
            return snapshot.copy(deviceMetricsAvailable = true)
        }
        return snapshot.copy(
            deviceMetricsAvailable = false,
            pitchDegrees = null,
            rollDegrees = null,
            slopeLevel = null,
            displaySlopeLevel = null,
            scoreSlopeLevel = null,
            realtimeSlope = null,
            displayRealtimeSlope = null,
            cadence = null,
            posture = null,
            displayPosture = null,
            slopePercent = 0,
            slopeGradePercent = 0.0,
            postureScore = null,
            totalScore = snapshot.paceScore?.toInt()?.coerceIn(0, 100) ?: snapshot.totalScore,
        )
    }
}
