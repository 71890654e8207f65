/*
 * Keeps a local outbox of ride-finish requests. enqueueFinish serializes the request to JSON and
 * passes the session and a new outbox row to a single DAO call. dueFinishes reads the rows due at
 * a given time, and the mark and complete methods record each row's outcome.
 */
package com.valvivio.novuto.core.data.telemetry

import com.valvivio.novuto.core.network.dto.FinishRideRequest
import kotlinx.serialization.json.Json

class RideFinishOutboxRepository(
    private val dao: TelemetryDao,
    private val json: Json,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun enqueueFinish(
        entity: RideSessionEntity,
        request: FinishRideRequest,
    ) {
        // One clock reading serves as both createdAt and nextRetryTime, so a new row is due at
        // once.
        val timestamp = now()
        dao.saveSessionAndInsertFinishOutbox(
            entity,
            RideFinishOutboxEntity(
                businessId = entity.businessId,
                requestJson = json.encodeToString(FinishRideRequest.serializer(), request),
                createdAt = timestamp,
                nextRetryTime = timestamp,
            ),
        )
    }

    suspend fun dueFinishes(nowMillis: Long): List<RideFinishOutboxEntity> =
        dao.dueFinishOutbox(nowMillis)

    // Rows are addressed here by businessId, while markTerminal and complete take an id; an
    // omitted error passes an empty string.
    suspend fun markRetry(
        businessId: Long,
        attemptCount: Int,
        nextAttemptAt: Long,
        lastError: String = "",
    ) {
        dao.markFinishOutboxForRetryWithError(businessId, attemptCount, nextAttemptAt, lastError)
    }

    suspend fun markTerminal(id: Long, error: String) {
        dao.markFinishOutboxTerminal(id, error)
    }

    suspend fun complete(id: Long) {
        dao.completeFinishOutbox(id)
    }
}
