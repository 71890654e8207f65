/*
 * Declares the Room access to the single rider_profile row: a one-shot read and an observed read
 * of row 1, both null when absent, and a replacing insert.
 */
package com.valvivio.novuto.core.data.profile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RiderProfileDao {
    @Query("SELECT * FROM rider_profile WHERE id = 1 LIMIT 1")
    suspend fun get(): RiderProfileEntity?

    @Query("SELECT * FROM rider_profile WHERE id = 1 LIMIT 1")
    fun observe(): Flow<RiderProfileEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(entity: RiderProfileEntity)
}
