/*
 * Room access to posture_calibration: a per-serial lookup of the completed flag, plus an upsert.
 */
package com.valvivio.novuto.core.data.calibration

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PostureCalibrationDao {
    /**
     * Returns null when no row exists, so callers can tell "unset" from false.
     */
    @Query("SELECT completed FROM posture_calibration WHERE deviceSn = :deviceSn")
    suspend fun completed(deviceSn: String): Boolean?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: PostureCalibrationEntity)
}
