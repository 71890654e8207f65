/*
 * Runs the telemetry repository against a started BackendStub, over a real Room database and DAO
 * built through the DataModule factories. Each test queues rows in the outbox and flushes them at
 * a chosen asOf time. It then checks the flush result, the batches the backend received, and which
 * rows stay with what attempt count and retry time. Failure cases are made either by stopping the
 * backend or by an OkHttp interceptor that answers with a business error code.
 */
package com.valvivio.novuto.core.data.telemetry

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.api.TelemetryApi
import app.net.AppNetwork
import app.time.SystemTimeProvider
import com.valvivio.novuto.core.data.DataModule
import com.valvivio.novuto.core.data.DataModule_ProvideDatabaseFactory
import com.valvivio.novuto.core.data.DataModule_ProvideTelemetryDaoFactory
import com.valvivio.novuto.core.data.DataModule_ProvideTelemetryRepositoryFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** Job 27: the telemetry outbox (Room telemetry_outbox) flushed to api/telemetry/batch. */
@RunWith(RobolectricTestRunner::class)
class TelemetryRepositoryTest {
    private val backend = BackendStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val net = AppNetwork(context, backend)
    private val db = DataModule_ProvideDatabaseFactory.provideDatabase(context)
    private val dao = DataModule_ProvideTelemetryDaoFactory.provideTelemetryDao(db)
    private val telemetry = DataModule_ProvideTelemetryRepositoryFactory.provideTelemetryRepository(
        dao, net.retrofit.create(TelemetryApi::class.java), net.json, SystemTimeProvider(), DataModule.provideAuthTokenProvider(net.holder),
    )

    @After
    fun close() {
        db.close()
        backend.stop()
    }

    private fun queueRide() = runBlocking {
        // This session row links local ride 7 to the telemetry id "tele-7", which the ride_point
        // batch carries as its rideId.
        dao.saveSession(RideSessionEntity(7, "tele-7", 1, "SN1", "active", "key-7", 1_000))
        telemetry.enqueueRidePoint(7, "SN1", """{"ts":1000,"ax":0.1}""", createdAt = 1_000)
        telemetry.enqueueRidePoint(7, "SN1", """{"ts":2000,"ax":0.2}""", createdAt = 2_000)
        // The device status row has no ride, so its batch carries a null rideId.
        telemetry.enqueueDeviceStatus("SN1", """{"battery":80}""", createdAt = 3_000)
    }

    @Test
    fun queuedPointsGoUpOneBatchPerTypeAndLeaveTheOutbox() {
        net.signIn()
        queueRide()

        // At asOf 10_000, all three rows (created 1_000 to 3_000) are due; success means none are
        // retained.
        assertEquals(TelemetryFlushResult(true, 0), runBlocking { telemetry.flush(asOf = 10_000) })

        val batches = backend.rides.telemetry()
        assertEquals(listOf("ride_point" to "tele-7", "device_status" to null), batches.map { it.dataType to it.rideId })
        // Points keep their queue order, so the ts values read 1000 and then 2000.
        assertEquals(listOf("1000", "2000"), batches[0].points.map { it["ts"].toString() })
        assertEquals(0, runBlocking { dao.outboxCount() })
    }

    @Test
    fun unreachableBackendKeepsRowsForALaterRetry() {
        net.signIn()
        queueRide()
        // With the backend stopped, every request fails in transport, so all three rows stay.
        backend.stop()

        val result = runBlocking { telemetry.flush(asOf = 10_000) }

        assertEquals(3, result.retainedFailureCount)
        assertFalse(result.allAccepted)
        // The first failure at 10_000 sets the retry to 70_000, a wait of 60_000 ms; the rows are
        // due at 70_000 and not at 69_999.
        val pending = runBlocking { dao.dueOutbox("ride_point", 70_000, 10) }
        assertEquals(listOf(1 to 70_000L, 1 to 70_000L), pending.map { it.attemptCount to it.nextRetryTime })
        assertEquals(0, runBlocking { dao.dueOutbox("ride_point", 69_999, 10) }.size)
        // Each retry that fails again waits twice as long as the last, up to 16 minutes.
        var asOf = 70_000L
        // Attempts 2 to 6: each flush runs at the previous retry time, so the rows are due again,
        // and the wait is the new retry time minus that time.
        val waits = (2..6).map {
            runBlocking { telemetry.flush(asOf = asOf) }
            val next = runBlocking { dao.dueOutbox("ride_point", Long.MAX_VALUE, 10) }.first().nextRetryTime
            (next - asOf).also { asOf = next }
        }
        // The wait doubles from 60_000 to 120_000, 240_000, 480_000 and 960_000 ms, then stays at
        // 960_000.
        assertEquals(listOf(120_000L, 240_000L, 480_000L, 960_000L, 960_000L), waits)
    }

    @Test
    fun aBatchTheBackendRefusesStaysForALaterRetry() {
        net.signIn()
        queueRide()
        // The backend answers the batch with a business error code.
        val client = (net.retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor {
            Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("""{"code":50001,"msg":"busy","data":null}""".toResponseBody("application/json".toMediaType())).build()
        }.build()
        // A second repository over the same DAO; only the API client differs.
        val refused = DataModule_ProvideTelemetryRepositoryFactory.provideTelemetryRepository(
            dao, net.retrofit.newBuilder().client(client).build().create(TelemetryApi::class.java), net.json, SystemTimeProvider(),
            DataModule.provideAuthTokenProvider(net.holder),
        )

        // flushRidePoints sends only ride 7's points, so just the two point rows count; the device
        // status row is not attempted.
        val result = runBlocking { refused.flushRidePoints(7, asOf = 10_000) }

        assertEquals(false to 2, result.allAccepted to result.retainedFailureCount)
        val pending = runBlocking { dao.dueOutbox("ride_point", 70_000, 10) }
        // A refused batch gets the same first backoff as a transport failure: attempt 1, retry at
        // 70_000.
        assertEquals(listOf(1 to 70_000L, 1 to 70_000L), pending.map { it.attemptCount to it.nextRetryTime })
    }

    /** A chunk holding two devices' points goes up as one request per device, and counts as one chunk. */
    @Test
    fun aChunkOfTwoDevicesGoesUpOneRequestPerDeviceAsOneChunk() {
        net.signIn()
        queueRide()
        // A second device on the same ride, queued between the first device's points.
        runBlocking { telemetry.enqueueRidePoint(7, "SN2", """{"ts":2500}""", createdAt = 2_500) }
        val chunks = mutableListOf<Pair<Int, Int>>()

        // The callback receives the number of chunks done and the total number of chunks.
        val result = runBlocking { telemetry.flushRidePoints(7, asOf = 10_000) { done, total -> chunks += done to total } }

        // Three points fit in one chunk, so the callback fires once with (1, 1), even though two
        // requests go up.
        assertEquals(TelemetryFlushResult(true, 0) to listOf(1 to 1), result to chunks)
        assertEquals(listOf("SN1" to 2, "SN2" to 1), backend.rides.telemetry().map { it.deviceSn to it.points.size })
    }

    /** A long ride's points go up 500 at a time; the server refusing the second chunk stops the run and keeps the rest for a later retry. */
    @Test
    fun aRefusedChunkOfALongRideStopsTheUploadAndKeepsTheRestForALaterRetry() {
        net.signIn()
        runBlocking {
            dao.saveSession(RideSessionEntity(7, "tele-7", 1, "SN1", "active", "key-7", 1_000))
            // 601 points, ts 0 to 600 and created 1_000 to 1_600, are all due at 10_000.
            repeat(601) { telemetry.enqueueRidePoint(7, "SN1", """{"ts":$it}""", createdAt = 1_000L + it) }
        }
        // The backend takes the first chunk, refuses the second with a business error, and would take a third.
        var batchCalls = 0
        val client = (net.retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor {
            // The counter sees each request the client makes; only the second is answered with the
            // error code.
            if (++batchCalls == 2) {
                Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body("""{"code":50001,"msg":"busy","data":null}""".toResponseBody("application/json".toMediaType())).build()
            } else it.proceed(it.request())
        }.build()
        val refusing = DataModule_ProvideTelemetryRepositoryFactory.provideTelemetryRepository(
            dao, net.retrofit.newBuilder().client(client).build().create(TelemetryApi::class.java), net.json, SystemTimeProvider(),
            DataModule.provideAuthTokenProvider(net.holder),
        )
        val chunks = mutableListOf<Pair<Int, Int>>()

        val result = runBlocking { refusing.flushRidePoints(7, asOf = 10_000) { done, total -> chunks += done to total } }

        // 601 points make two chunks of at most 500; only the first completes, so the callback
        // fires once with (1, 2) and no third request is made.
        assertEquals(listOf(1 to 2), chunks)
        // 601 minus the 500 accepted leaves 101 retained.
        assertEquals(false to 101, result.allAccepted to result.retainedFailureCount)
        assertTrue(result.lastFailureDetail!!.contains("code=50001"))
        // Only the oldest 500 reached the backend and left the outbox.
        val sent = backend.rides.telemetry().single()
        // The accepted chunk holds the oldest points, ts 0 through 499.
        assertEquals(listOf("0", "499"), listOf(sent.points.first()["ts"].toString(), sent.points.last()["ts"].toString()))
        assertEquals(500, sent.points.size)
        // A limit of 1_000 is enough to read back every remaining row.
        val pending = runBlocking { dao.dueOutbox("ride_point", 70_000, 1_000) }
        assertEquals((500..600).map { it.toString() }, pending.map { net.json.parseToJsonElement(it.payloadJson).jsonObject["ts"].toString() })
        // All 101 remaining rows share one attempt and the retry time 10_000 + 60_000.
        assertEquals(setOf(1 to 70_000L), pending.map { it.attemptCount to it.nextRetryTime }.toSet())
    }
}
