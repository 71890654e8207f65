/*
 * Keeps ride sessions, GPS track points and three retry queues in a local Room database: a general
 * telemetry outbox split by dataType, a per-ride finish outbox keyed by businessId, and raw device
 * flash records. Each queue is read through a "due" query that returns rows whose nextRetryTime is
 * at or before the caller's clock. Failed sends are rescheduled by writing a new attemptCount and
 * nextRetryTime, and successful ones are deleted. Finish-outbox rows also carry a syncStatus of
 * "pending" or "terminal".
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface TelemetryDao {
    /**
     * Returns the session with the latest startTime, or null when the table is empty.
     */
    @Query("SELECT * FROM ride_sessions ORDER BY startTime DESC LIMIT 1")
    suspend fun currentSession(): RideSessionEntity?

    @Query("SELECT COUNT(*) FROM telemetry_outbox")
    suspend fun outboxCount(): Int

    @Query("SELECT COUNT(*) FROM telemetry_outbox WHERE sessionId = :sessionId AND dataType = :dataType")
    suspend fun outboxCount(sessionId: Long, dataType: String): Int

    /**
     * Rows come oldest first, so a batch of size limit always drains the earliest queued telemetry
     * for this session and type.
     */
    @Query("SELECT * FROM telemetry_outbox WHERE sessionId = :sessionId AND dataType = :dataType ORDER BY createTime ASC LIMIT :limit")
    suspend fun outboxForSession(sessionId: Long, dataType: String, limit: Int): List<TelemetryOutboxEntity>

    /**
     * A row whose nextRetryTime is later than now is skipped, so rescheduled rows wait out their
     * delay.
     */
    @Query("SELECT * FROM telemetry_outbox WHERE dataType = :dataType AND nextRetryTime <= :now ORDER BY createTime ASC LIMIT :limit")
    suspend fun dueOutbox(dataType: String, now: Long, limit: Int): List<TelemetryOutboxEntity>

    /**
     * Terminal rows stay in the table but are never returned here, and there is no limit, so every
     * due pending row comes back at once.
     */
    @Query("SELECT * FROM ride_finish_outbox WHERE syncStatus = 'pending' AND nextRetryTime <= :now ORDER BY createdAt ASC")
    suspend fun dueFinishOutbox(now: Long): List<RideFinishOutboxEntity>

    @Query("SELECT COUNT(*) FROM ride_finish_outbox")
    suspend fun finishOutboxCount(): Int

    @Query("SELECT * FROM ride_finish_outbox WHERE businessId = :businessId LIMIT 1")
    suspend fun finishOutbox(businessId: Long): RideFinishOutboxEntity?

    @Query("SELECT * FROM device_flash_telemetry WHERE deviceSn = :deviceSn AND deviceRideOrder = :deviceRideOrder AND timestamp = :timestamp LIMIT 1")
    suspend fun flashTelemetry(deviceSn: String, deviceRideOrder: Int, timestamp: Long): DeviceFlashTelemetryEntity?

    @Query("SELECT * FROM device_flash_telemetry WHERE nextRetryTime <= :now ORDER BY receivedAt ASC LIMIT :limit")
    suspend fun dueFlashTelemetry(limit: Int, now: Long): List<DeviceFlashTelemetryEntity>

    /**
     * With IGNORE, Room returns -1 instead of a row id when a conflicting record already exists.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertFlashTelemetry(entity: DeviceFlashTelemetryEntity): Long

    @Query("DELETE FROM device_flash_telemetry WHERE deviceSn = :deviceSn AND deviceRideOrder = :deviceRideOrder AND timestamp = :timestamp")
    suspend fun deleteFlashTelemetry(deviceSn: String, deviceRideOrder: Int, timestamp: Long)

    /**
     * A flash record is identified by the triple deviceSn, deviceRideOrder and timestamp, the same
     * key used by lookup and delete.
     */
    @Query("UPDATE device_flash_telemetry SET attemptCount = :attemptCount, nextRetryTime = :nextRetryTime WHERE deviceSn = :deviceSn AND deviceRideOrder = :deviceRideOrder AND timestamp = :timestamp")
    suspend fun markFlashTelemetryForRetry(
        deviceSn: String,
        deviceRideOrder: Int,
        timestamp: Long,
        attemptCount: Int,
        nextRetryTime: Long,
    )

    /**
     * REPLACE overwrites any stored point that conflicts with an incoming one rather than failing
     * the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrackPoints(points: List<RideTrackPointEntity>)

    /**
     * Matches on businessId, so callers pass the business id even though the parameter is named
     * sessionId.
     */
    @Query("SELECT * FROM ride_sessions WHERE businessId = :sessionId LIMIT 1")
    suspend fun session(sessionId: Long): RideSessionEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertFinishOutbox(entity: RideFinishOutboxEntity)

    /**
     * Touches only the schedule. lastError and syncStatus are left as they were.
     */
    @Query("UPDATE ride_finish_outbox SET attemptCount = :attemptCount, nextRetryTime = :nextRetryTime WHERE businessId = :businessId")
    suspend fun markFinishOutboxForRetry(
        businessId: Long,
        attemptCount: Int,
        nextRetryTime: Long,
    )

    @Query("DELETE FROM ride_finish_outbox WHERE businessId = :businessId")
    suspend fun deleteFinishOutbox(businessId: Long)

    /**
     * insertFinishOutbox ignores conflicts, so the old row is deleted first to let the updated
     * copy be written. The transaction keeps the row from being missing in between, and the method
     * does nothing if no row exists.
     */
    @Transaction
    suspend fun markFinishOutboxForRetryWithError(
        businessId: Long,
        attemptCount: Int,
        nextRetryTime: Long,
        errorMessage: String,
    ) {
        val current = finishOutbox(businessId) ?: return
        deleteFinishOutbox(businessId)
        insertFinishOutbox(
            current.copy(
                attemptCount = attemptCount,
                nextRetryTime = nextRetryTime,
                lastError = errorMessage,
                syncStatus = "pending",
            ),
        )
    }

    /**
     * The row keeps its attemptCount and nextRetryTime, but the "terminal" status removes it from
     * dueFinishOutbox.
     */
    @Transaction
    suspend fun markFinishOutboxTerminal(
        businessId: Long,
        errorMessage: String,
    ) {
        val current = finishOutbox(businessId) ?: return
        deleteFinishOutbox(businessId)
        insertFinishOutbox(
            current.copy(
                lastError = errorMessage,
                syncStatus = "terminal",
            ),
        )
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSession(entity: RideSessionEntity)

    /**
     * Default conflict handling applies here, and the returned value is the new row id.
     */
    @Insert
    suspend fun enqueueOutbox(entity: TelemetryOutboxEntity): Long

    @Query("DELETE FROM telemetry_outbox WHERE id IN (:ids)")
    suspend fun deleteOutbox(ids: List<Long>)

    @Query("DELETE FROM ride_sessions WHERE businessId = :sessionId")
    suspend fun deleteSession(sessionId: Long)

    @Query("UPDATE telemetry_outbox SET attemptCount = :attemptCount, nextRetryTime = :nextRetryTime WHERE id = :id")
    suspend fun markOutboxForRetry(
        id: Long,
        attemptCount: Int,
        nextRetryTime: Long,
    )

    /**
     * Marks the session "finished" only if it exists, and deletes the outbox row either way, both
     * in one commit.
     */
    @Transaction
    suspend fun completeFinishOutbox(businessId: Long) {
        session(businessId)?.let { session ->
            saveSession(session.copy(status = "finished"))
        }
        deleteFinishOutbox(businessId)
    }

    /**
     * Both writes commit together. An outbox insert that conflicts is silently ignored, while the
     * session is still replaced.
     */
    @Transaction
    suspend fun saveSessionAndInsertFinishOutbox(
        session: RideSessionEntity,
        outbox: RideFinishOutboxEntity,
    ) {
        saveSession(session)
        insertFinishOutbox(outbox)
    }

    /**
     * Points are returned in timestamp order, which is the order they were recorded along the
     * ride.
     */
    @Query("SELECT * FROM ride_track_points WHERE sessionId = :sessionId ORDER BY timestamp ASC")
    suspend fun trackPoints(sessionId: Long): List<RideTrackPointEntity>
}
