/*
 * Room entity with one row per ride session, keyed by businessId, with telemetryId and sessionKey
 * indexed for lookup.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "ride_sessions",
    indices = [Index("telemetryId"), Index("sessionKey")],
)
/**
 * The pause fields, acceleration baselines and pending server action default to null;
 * pausedDurationMs defaults to zero and startDataFormat to 1.
 */
data class RideSessionEntity(
    @PrimaryKey val businessId: Long,
    val telemetryId: String,
    val deviceOrder: Int,
    val deviceSn: String,
    val status: String,
    val sessionKey: String,
    val startTime: Long,
    val startDataFormat: Int = 1,
    val pausedDurationMs: Long = 0,
    val pausedAtMs: Long? = null,
    val accelerationBaselineAx: Int? = null,
    val accelerationBaselineAy: Int? = null,
    val accelerationBaselineAz: Int? = null,
    val pendingServerAction: String? = null,
)
