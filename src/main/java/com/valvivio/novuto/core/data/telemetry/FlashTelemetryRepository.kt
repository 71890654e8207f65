/*
 * Stores flash telemetry through the DAO, fetches rows due by a given time, deletes handled rows
 * by key, and reschedules failed rows with a growing delay.
 */
package com.valvivio.novuto.core.data.telemetry

class FlashTelemetryRepository(private val dao: TelemetryDao) {
    suspend fun saveIgnoringDuplicate(entity: DeviceFlashTelemetryEntity): Long = dao.insertFlashTelemetry(entity)

    suspend fun due(limit: Int, now: Long): List<DeviceFlashTelemetryEntity> = dao.dueFlashTelemetry(limit, now)

    suspend fun delete(keys: List<DeviceFlashTelemetryKey>) {
        keys.forEach { dao.deleteFlashTelemetry(it.deviceSn, it.deviceRideOrder, it.timestamp) }
    }

    suspend fun scheduleRetry(keys: List<DeviceFlashTelemetryKey>, now: Long) {
        keys.forEach { key ->
            val current = dao.flashTelemetry(key.deviceSn, key.deviceRideOrder, key.timestamp) ?: return@forEach
            val attempt = current.attemptCount + 1
            dao.markFlashTelemetryForRetry(key.deviceSn, key.deviceRideOrder, key.timestamp, attempt, retryTime(now, attempt))
        }
    }

    // Exponential backoff: base delay doubled per attempt, capped at 2^MAX_BACKOFF_EXPONENT.
    private fun retryTime(now: Long, attempt: Int) = now + (RETRY_BASE_MILLIS shl (attempt - 1).coerceAtMost(MAX_BACKOFF_EXPONENT))

    private companion object {
        const val RETRY_BASE_MILLIS = 60_000L
        const val MAX_BACKOFF_EXPONENT = 4
    }
}
