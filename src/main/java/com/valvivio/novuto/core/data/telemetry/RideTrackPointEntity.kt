/*
 * Stores a session's GPS points; the composite key allows at most one point per sessionId and
 * timestamp.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "ride_track_points",
    primaryKeys = ["sessionId", "timestamp"],
    indices = [Index("sessionId")],
)
data class RideTrackPointEntity(val sessionId: Long, val timestamp: Long, val latitude: Double, val longitude: Double)
