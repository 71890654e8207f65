/*
 * Keeps telemetry records in a local outbox table through the DAO and uploads them in batches of
 * up to 500 rows. Rows the server accepts with code 0 are deleted. Rejected rows keep their place
 * and get a later retry time with capped exponential backoff. flush drains every due row by data
 * type, and the flushRidePoints forms drain one session's ride points chunk by chunk, stopping at
 * the first rejection. Track points sit in a separate table that only feeds polyline building, and
 * the now clock supplies default timestamps.
 */
package com.valvivio.novuto.core.data.telemetry

import app.net.ErrorContextProvider
import com.valvivio.novuto.core.data.AuthTokenSourceImpl
import com.valvivio.novuto.core.data.DataModule
import com.valvivio.novuto.core.network.HttpFailureDiagnostics
import com.valvivio.novuto.core.network.dto.TelemetryBatchRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonObject
import com.valvivio.novuto.core.network.dto.ApiResponse
import kotlin.coroutines.cancellation.CancellationException
import app.api.TelemetryApi
import android.util.Log

/** Local outbox collector and batch uploader for telemetry. */
class TelemetryRepository(private val dao: TelemetryDao, private val telemetryApi: TelemetryApi, private val json: Json, private val now: () -> Long = { System.currentTimeMillis() }, private val authTokenProvider: ErrorContextProvider? = null) {
    // Device status may have no session, and the call returns the id the DAO assigns to the new
    // outbox row.
    suspend fun enqueueDeviceStatus(deviceSn: String, payloadJson: String, sessionId: Long? = null, createdAt: Long = now()): Long = enqueue(sessionId, deviceSn, DEVICE_STATUS, payloadJson, createdAt)
    suspend fun enqueueRidePoint(sessionId: Long, deviceSn: String, payloadJson: String, createdAt: Long = now()): Long = enqueue(sessionId, deviceSn, RIDE_POINT, payloadJson, createdAt)
    // Track points go to their own table, not the outbox, so no flush method ever uploads them.
    suspend fun saveTrackPoint(sessionId: Long, recordedAt: Long, latitude: Double, longitude: Double) { dao.insertTrackPoints(listOf(RideTrackPointEntity(sessionId = sessionId, timestamp = recordedAt, latitude = latitude, longitude = longitude))) }

    suspend fun buildTrackPolyline(sessionId: Long, width: Int, height: Int, simplify: Boolean = false): String? {
        val trackPoints = dao.trackPoints(sessionId)
        // Fewer than two stored points cannot form a line, so null is returned without calling the
        // builder.
        if (trackPoints.size < 2) return null

        val points = trackPoints.map { RideTrackPolylineBuilder.Point(it.latitude, it.longitude) }
        return RideTrackPolylineBuilder.build(points, width, height, simplify)
    }

    // Ride points are drained before device status. remaining counts the whole outbox, so rows
    // rescheduled in this pass or not yet due make allAccepted false, and no failure detail is
    // returned here.
    suspend fun flush(asOf: Long = now()): TelemetryFlushResult { for (dataType in DATA_TYPES) flushType(dataType, asOf); val remaining = dao.outboxCount(); return TelemetryFlushResult(allAccepted = remaining == 0, retainedFailureCount = remaining) }

    suspend fun flushRidePoints(
        sessionId: Long,
        asOf: Long = now(),
        onChunk: (Int, Int) -> Unit = { _, _ -> },
    ): TelemetryFlushResult {
        // Without a telemetry id on the session the loop body never runs, and the result only
        // reports the session's current ride-point count.
        val telemetryRideId = dao.session(sessionId)?.telemetryId
        val totalPoints = dao.outboxCount(sessionId, RIDE_POINT)
        // Upload in fixed-size chunks; a chunk must be accepted before the next one is sent.
        val totalChunks = (totalPoints + MAX_BATCH_SIZE - 1) / MAX_BATCH_SIZE
        var completedChunks = 0
        var failureDetail: String? = null
        while (telemetryRideId != null) {
            // This query takes no time argument, so rows are fetched whatever their retry time,
            // and the loop ends on an empty batch or a failure.
            val batch = dao.outboxForSession(sessionId, RIDE_POINT, MAX_BATCH_SIZE)
            if (batch.isEmpty()) break
            // Each upload request identifies one device, so a chunk is split per device serial.
            val attempts = batch.groupBy { it.deviceSn }.values.map { deviceBatch ->
                sendBatch(RIDE_POINT, deviceBatch, asOf, telemetryRideId)
            }
            // Keep the reason of the first rejected upload.
            val firstFailure = attempts.firstOrNull { !it.accepted }
            // The map sends every device group before any result is checked, so in a mixed chunk
            // the accepted groups are already deleted and only the rejected ones were rescheduled
            // by sendBatch.
            firstFailure?.failureDetail?.let { failureDetail = it }
            // Stopping here means progress is reported only for chunks whose every group was
            // accepted.
            if (firstFailure != null) break
            completedChunks += 1
            reportChunkProgress(sessionId, completedChunks, totalChunks, onChunk)
        }
        // The count is read again instead of derived from totalPoints, so rows enqueued during the
        // upload are included.
        val remaining = dao.outboxCount(sessionId, RIDE_POINT)
        return TelemetryFlushResult(remaining == 0, remaining, failureDetail)
    }

    /**
     * Flushes the session's ride points like the form above, but hands each chunk's points to
     * [upload] (the ride's own track-point endpoint) instead of the telemetry batch. Code 0 deletes
     * the chunk's rows; any other outcome reschedules them and stops.
     */
    @JvmName("flushRidePointsVia")
    suspend fun flushRidePoints(
        sessionId: Long,
        asOf: Long,
        upload: suspend (List<JsonObject>) -> ApiResponse<*>,
    ): TelemetryFlushResult {
        var failureDetail: String? = null
        while (true) {
            val batch = dao.outboxForSession(sessionId, RIDE_POINT, MAX_BATCH_SIZE)
            if (batch.isEmpty()) break
            val accepted = try {
                // Each payload must parse as a JSON object; a parse error lands in the generic
                // catch below and reschedules the chunk like a transport failure.
                val response = upload(batch.map { entity -> json.parseToJsonElement(entity.payloadJson).jsonObject })
                if (response.code != 0) {
                    failureDetail = "track points business failure | count=${batch.size} | rideId=$sessionId | code=${response.code} | msg=${response.msg}"
                }
                response.code == 0
            } catch (error: CancellationException) {
                // Cancellation is rethrown, so the chunk is neither deleted nor rescheduled.
                throw error
            } catch (error: Exception) {
                // The local token, when a provider exists, is handed to describe together with the
                // context text.
                val localToken = authTokenProvider?.let { DataModule.accessTokenOf((it as AuthTokenSourceImpl).tokenHolder) }
                failureDetail = HttpFailureDiagnostics.describe(error, localToken, "track points transport failure | count=${batch.size} | rideId=$sessionId")
                false
            }
            if (!accepted) {
                scheduleRetry(batch, asOf)
                break
            }
            // Rows are deleted only after code 0, so a chunk whose request fails midway stays in
            // the outbox.
            dao.deleteOutbox(batch.map { it.id })
        }
        val remaining = dao.outboxCount(sessionId, RIDE_POINT)
        return TelemetryFlushResult(remaining == 0, remaining, failureDetail)
    }

    private suspend fun enqueue(sessionId: Long?, deviceSn: String, dataType: String, payloadJson: String, createdAt: Long): Long {
        // attemptCount starts at 0 and nextRetryTime equals the creation time, so the row is due
        // as soon as it exists.
        val entity = TelemetryOutboxEntity(
            sessionId = sessionId,
            deviceSn = deviceSn,
            dataType = dataType,
            payloadJson = payloadJson,
            createTime = createdAt,
            attemptCount = 0,
            nextRetryTime = createdAt,
        )
        val id = dao.enqueueOutbox(entity)
        Log.d(LOCAL_DB_LOG_TAG, entity.toLocalDbLog(id))
        return id
    }

    private suspend fun flushType(dataType: String, asOf: Long) {
        while (true) {
            // The loop ends only when no row of this type is due at asOf; each row rescheduled in
            // this pass gets a retry time at least 60 seconds after asOf.
            val batch = dao.dueOutbox(dataType, asOf, MAX_BATCH_SIZE)
            if (batch.isEmpty()) return
            // Each request carries one device serial and one ride id, so rows from different
            // devices or sessions go out separately; rows of an inactive session share the null
            // ride id.
            batch.groupBy { BatchRoute(it.deviceSn, rideIdFor(it)) }.values.forEach {
                // The ride id is looked up again from the group's first row, and results are
                // ignored because failures are already recorded as rescheduled rows.
                val telemetryRideId = rideIdFor(it.first())
                sendBatch(dataType, it, asOf, telemetryRideId)
            }
        }
    }

    private data class BatchRoute(val deviceSn: String, val rideId: String?)

    private suspend fun rideIdFor(entity: TelemetryOutboxEntity): String? {
        if (entity.dataType != RIDE_POINT) return null
        val sessionId = entity.sessionId ?: return null
        /**
         * Null for device status, for rows without a session, and for a session that is missing or
         * whose status is not active.
         */
        return dao.session(sessionId)?.takeIf { it.status == ACTIVE_SESSION_STATUS }?.telemetryId
    }

    private data class BatchSendResult(val accepted: Boolean, val failureDetail: String? = null)

    private suspend fun sendBatch(dataType: String, batch: List<TelemetryOutboxEntity>, asOf: Long, telemetryRideId: String?): BatchSendResult {
        return try {
            val response = telemetryApi.postBatch(
                TelemetryBatchRequest(
                    rideId = telemetryRideId,
                    deviceSn = batch.first().deviceSn,
                    dataType = dataType,
                    points = batch.map { entity -> json.parseToJsonElement(entity.payloadJson).jsonObject },
                )
            )
            // A non-zero code is a business rejection: rows are rescheduled and the detail carries
            // a summary of the local token.
            if (response.code != 0) {
                val localToken = authTokenProvider?.let { DataModule.accessTokenOf((it as AuthTokenSourceImpl).tokenHolder) }
                val detail = "telemetry batch business failure | dataType=$dataType | count=${batch.size} | rideId=$telemetryRideId | code=${response.code} | msg=${response.msg} | localToken=${HttpFailureDiagnostics.summarizeToken(localToken)}"
                scheduleRetry(batch, asOf)
                BatchSendResult(false, detail)
            } else {
                dao.deleteOutbox(batch.map { it.id })
                BatchSendResult(true)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other exception counts as a transport failure, with the detail built by
            // describe.
            val localToken = authTokenProvider?.let { DataModule.accessTokenOf((it as AuthTokenSourceImpl).tokenHolder) }
            val detail = HttpFailureDiagnostics.describe(error, localToken, "telemetry batch transport failure | dataType=$dataType | count=${batch.size} | rideId=$telemetryRideId")
            scheduleRetry(batch, asOf)
            BatchSendResult(false, detail)
        }
    }

    private suspend fun scheduleRetry(batch: List<TelemetryOutboxEntity>, asOf: Long) {
        for (row in batch) {
            // Attempts are counted per row, so rows of one batch can receive different retry
            // times.
            val attempts = row.attemptCount + 1
            dao.markOutboxForRetry(row.id, attempts, retryTime(asOf, attempts))
        }
    }

    private fun reportChunkProgress(
        sessionId: Long,
        completedChunks: Int,
        totalChunks: Int,
        progress: (Int, Int) -> Unit,
    ) {
        try {
            // Any Exception from the callback is swallowed so it cannot end the upload loop.
            progress(completedChunks, totalChunks)
        } catch (error: Exception) {
            // Progress is secondary; a failing callback must not make the upload look unsuccessful.
        }
    }

    // Attempt 1 waits 60 000 ms, attempt 3 shifts by 2 for 240 000 ms, and from attempt 5 on the
    // shift stays at 4, capping the wait at 960 000 ms.
    private fun retryTime(asOf: Long, attempts: Int): Long { val shift = (attempts - 1).coerceAtMost(MAX_BACKOFF_EXPONENT); return asOf + (RETRY_BASE_MILLIS shl shift) }

    // The data type strings are stored in rows and sent as dataType in batch requests; the order
    // of DATA_TYPES sets the order in which flush drains them.
    private companion object { const val DEVICE_STATUS = "device_status"; const val RIDE_POINT = "ride_point"; const val ACTIVE_SESSION_STATUS = "active"; val DATA_TYPES = listOf(RIDE_POINT, DEVICE_STATUS); const val MAX_BATCH_SIZE = 500; const val RETRY_BASE_MILLIS = 60_000L; const val MAX_BACKOFF_EXPONENT = 4; const val LOCAL_DB_LOG_TAG = "TelemetryLocalDb"; const val AUTH_DIAG_TAG = "RideAuthDiag" }
}
