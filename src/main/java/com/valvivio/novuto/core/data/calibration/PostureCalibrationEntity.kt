/*
 * One row per device serial, recording whether posture calibration completed and when it was last
 * updated.
 */
package com.valvivio.novuto.core.data.calibration

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "posture_calibration")
data class PostureCalibrationEntity(
    @PrimaryKey val deviceSn: String,
    val completed: Boolean,
    val updatedAtMillis: Long,
)
