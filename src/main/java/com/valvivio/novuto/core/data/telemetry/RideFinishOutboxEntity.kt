/*
 * Room row queuing one ride-finish request by businessId; a new row starts with zero attempts,
 * status "pending" and no error, indexed by status, retry time and creation time.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "ride_finish_outbox",
    indices = [Index(value = ["syncStatus", "nextRetryTime", "createdAt"])],
)
data class RideFinishOutboxEntity(
    @PrimaryKey
    val businessId: Long,
    val requestJson: String,
    val attemptCount: Int = 0,
    val nextRetryTime: Long,
    val createdAt: Long,
    val syncStatus: String = "pending",
    val lastError: String? = null,
)
