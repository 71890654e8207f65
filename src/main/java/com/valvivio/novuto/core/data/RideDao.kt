/*
 * Room DAO for the rides and ride_points tables: it inserts a ride and its points, streams all
 * rides newest first, and reads one ride or its points in seq order.
 */
package com.valvivio.novuto.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RideDao {
    /**
     * Returns the row id SQLite assigns to the inserted ride.
     */
    @Insert
    suspend fun insertRide(ride: RideEntity): Long

    /**
     * The default conflict strategy is ABORT, so a point that clashes with an existing key makes
     * the whole insert fail.
     */
    @Insert
    suspend fun insertPoints(points: List<RidePointEntity>)

    /** Newest rides first. */
    @Query("SELECT * FROM rides ORDER BY startTime DESC")
    fun observeAll(): Flow<List<RideEntity>>

    /** One-shot lookup by id. */
    @Query("SELECT * FROM rides WHERE id = :id")
    suspend fun queryRide(id: Long): RideEntity?

    @Query("SELECT * FROM ride_points WHERE rideId = :rideId ORDER BY seq")
    suspend fun queryPoints(rideId: Long): List<RidePointEntity>
}
