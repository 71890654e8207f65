package com.valvivio.novuto.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Summary of one saved ride; its GPS points are [RidePointEntity] rows keyed by [id].
 */
@Entity(tableName = "rides")
data class RideEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val startTime: Long,
    val endTime: Long,
    val distanceMeters: Int,
    val durationSecs: Int,
    val avgSpeedMps: Double,
    val startLat: Double,
    val startLng: Double,
    val endLat: Double,
    val endLng: Double,
)
