/*
 * Holds one ride telemetry sample, with every field nullable so that a sample can carry any subset
 * of readings.
 */
package app.ride2

/**
 * As a data class, its equality and copy cover all twenty-one fields. The secondary constructor
 * sets ten of them to null: rideOrder, altitude, slope, posture, slopeLevel, realtimeSlope,
 * cadence and the three scores.
 */
data class RideTelemetryPoint(
    val timestampMillis: Long?,
    val rideOrder: Int?,
    val ax: Double?,
    val ay: Double?,
    val az: Double?,
    val gx: Double?,
    val gy: Double?,
    val gz: Double?,
    val speedKmh: Double?,
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val slope: Double?,
    val tofJson: String?,
    val posture: Int?,
    val slopeLevel: Int?,
    val realtimeSlope: Double?,
    val cadence: Double?,
    val compositeScore: Int?,
    val paceScore: Double?,
    val postureScore: Int?
) {
    // Point carrying only raw sensor, speed, position and ToF data.
    constructor(
        timestampMillis: Long?,
        ax: Double?,
        ay: Double?,
        az: Double?,
        gx: Double?,
        gy: Double?,
        gz: Double?,
        speedKmh: Double?,
        latitude: Double?,
        longitude: Double?,
        tofJson: String?
    ) : this(
        timestampMillis,
        null,
        ax,
        ay,
        az,
        gx,
        gy,
        gz,
        speedKmh,
        latitude,
        longitude,
        null,
        null,
        tofJson,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    )
}
