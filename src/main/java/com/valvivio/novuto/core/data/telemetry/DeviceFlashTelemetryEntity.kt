/*
 * Room row holding one stored flash telemetry payload with its retry bookkeeping, keyed by device
 * serial, ride order and timestamp, with an index on nextRetryTime for finding rows that are due.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "device_flash_telemetry",
    primaryKeys = ["deviceSn", "deviceRideOrder", "timestamp"],
    indices = [Index("nextRetryTime")],
)
data class DeviceFlashTelemetryEntity(
    val deviceSn: String,
    val deviceRideOrder: Int,
    val timestamp: Long,
    val payloadJson: String,
    val receivedAt: Long,
    val attemptCount: Int,
    val nextRetryTime: Long,
) {
    /**
     * Rebuilt on each read from the three primary-key columns, so it always matches the row.
     */
    val key: DeviceFlashTelemetryKey get() = DeviceFlashTelemetryKey(deviceSn, deviceRideOrder, timestamp)
}
