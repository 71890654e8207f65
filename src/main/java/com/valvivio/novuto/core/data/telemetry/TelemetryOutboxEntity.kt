/*
 * Declares the Room table telemetry_outbox, with one row per queued telemetry payload and its
 * retry bookkeeping.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "telemetry_outbox",
    indices = [
        Index("sessionId"),
        Index(value = ["dataType", "nextRetryTime", "createTime"]),
    ],
)
data class TelemetryOutboxEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val sessionId: Long?,
    val deviceSn: String,
    val dataType: String,
    val payloadJson: String,
    val createTime: Long,
    val attemptCount: Int,
    val nextRetryTime: Long,
)
