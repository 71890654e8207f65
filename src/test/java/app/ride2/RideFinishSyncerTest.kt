/*
 * Exercises RideFinishSyncer.runLocked against a BackendStub. The real Room database, DAO, finish
 * outbox and telemetry repository are built from DataModule's provider functions instead of a
 * component. Each test queues sessions, track points or finish requests locally, runs the syncer
 * once or more, and then checks the returned SyncResult along with the backend's ride state and
 * the outbox row's attempt count, retry time and status. Time is driven by a TimeProvider that
 * returns a mutable `now`. Server behaviour is bent by rebuilding Retrofit with an OkHttp
 * interceptor that forges replies, throws, or changes local state mid-request, and the
 * connectivity manager's shadow takes the phone offline.
 */
package app.ride2

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import app.api.RideFinishApi
import app.api.TelemetryApi
import app.net.AppNetwork
import app.net.NetworkConnectivityChecker
import app.time.SystemTimeProvider
import app.time.TimeProvider
import com.valvivio.novuto.core.data.DataModule
import com.valvivio.novuto.core.data.DataModule_ProvideDatabaseFactory
import com.valvivio.novuto.core.data.DataModule_ProvideRideFinishOutboxRepositoryFactory
import com.valvivio.novuto.core.data.DataModule_ProvideTelemetryDaoFactory
import com.valvivio.novuto.core.data.DataModule_ProvideTelemetryRepositoryFactory
import com.valvivio.novuto.core.data.telemetry.RideFinishOutboxEntity
import com.valvivio.novuto.core.data.telemetry.RideSessionEntity
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import com.valvivio.novuto.core.network.dto.RideDeviceRequest
import com.valvivio.novuto.core.network.dto.StartRideRequest
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendStub

/** Job 26: a finished ride queued in the Room finish outbox is synced to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RideFinishSyncerTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own backend and closes it
     * in close.
     */
    private val backend = BackendStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * All Retrofit APIs and the JSON instance come from this network object, so the syncer and the
     * test use the same serializer and sign-in holder.
     */
    private val net = AppNetwork(context, backend)
    private val db = DataModule_ProvideDatabaseFactory.provideDatabase(context)
    private val rideApi = net.retrofit.create(RideFinishApi::class.java)
    private val dao = DataModule_ProvideTelemetryDaoFactory.provideTelemetryDao(db)
    private val outbox = DataModule_ProvideRideFinishOutboxRepositoryFactory.provideRideFinishOutboxRepository(dao, net.json)
    /**
     * Every finish in these tests sends this body: 600 s active, 2400 m and two track points.
     */
    private val request = FinishRideRequest(activeDurationSec = 600, distanceM = 2400, trackPolyline = "_p~iF~ps|U", trackPointCount = 2)
    /**
     * Uses the real TelemetryApi; the test that needs refused uploads builds its own repository
     * instead.
     */
    private val telemetry = DataModule_ProvideTelemetryRepositoryFactory.provideTelemetryRepository(
        dao, net.retrofit.create(TelemetryApi::class.java), net.json, SystemTimeProvider(), DataModule.provideAuthTokenProvider(net.holder),
    )

    /**
     * Only the clock and the ride API vary between tests. The log file goes to
     * filesDir/ride-flow.log, which the first test reads back.
     */
    private fun syncer(clock: TimeProvider, api: RideFinishApi = rideApi) = RideFinishSyncer(
        outbox, telemetry, dao, api, net.json, clock, RotatingFileLogger(File(context.filesDir, "ride-flow.log")),
        NetworkCheckerHolder(NetworkConnectivityChecker(context)), DataModule.provideAuthTokenProvider(net.holder),
    )

    @After
    fun close() {
        // The database is closed before the backend stops so the next test's instance opens its
        // own.
        db.close()
        backend.stop()
    }

    /**
     * Covers the full path: queued points are uploaded, then the finish is sent, the local session
     * is marked finished and the outbox row is removed.
     */
    @Test
    fun queuedFinishUploadsPointsThenFinishesTheRideOnce() = runBlocking {
        net.signIn()
        // The ride is started on the backend first so that the finish refers to a ride the server
        // knows, with its telemetry id.
        val started = rideApi.start(StartRideRequest("key-1", listOf(RideDeviceRequest("SN1", "scooter", "Novuto-SN1")))).data!!
        val rideId = started.rideId!!
        val syncer = syncer(SystemTimeProvider())
        val session = RideSessionEntity(rideId, started.telemetryRideId!!, 1, "SN1", "finished_pending_sync", "key-1", 1_000)
        dao.saveSession(session)
        telemetry.enqueueRidePoint(rideId, "SN1", """{"ts":1000}""", createdAt = 1_000)
        outbox.enqueueFinish(session, request)

        assertEquals(SyncResult.SUCCESS, syncer.runLocked())

        val ride = backend.rides.ride(rideId)!!
        assertEquals("finished", ride.status)
        assertEquals("2400", ride.finish!!["distanceM"].toString())
        // Exactly one telemetry upload, under the ride's telemetry id, shows the queued point went
        // out once.
        assertEquals(listOf(started.telemetryRideId), backend.rides.telemetry().map { it.rideId })
        assertEquals("finished", dao.session(rideId)!!.status)
        // A finish that succeeded leaves no outbox row.
        assertNull(dao.finishOutbox(rideId))
        // Each uploaded chunk is logged (RouteLambda kind 0).
        assertTrue(File(context.filesDir, "ride-flow.log").readText().contains("停止骑行同步 | 批量上传进度 | rideId=$rideId | chunk=1/1"))

        // Sent again (its answer was lost): the server's "already finished" counts as done.
        outbox.enqueueFinish(session, request)
        // The second enqueue would fail a plain finish, but the server's already-finished answer
        // is taken as success and the row is cleared again.
        assertEquals(SyncResult.SUCCESS, syncer.runLocked())
        assertNull(dao.finishOutbox(rideId))
    }

    /**
     * Backoff check. A refused finish records its attempt and a retry time, and a run before that
     * time does not touch it.
     */
    @Test
    fun aRefusedFinishWaitsLongerAfterEachTry() = runBlocking {
        net.signIn()
        // The backend knows no ride 999, so it refuses the finish.
        val session = RideSessionEntity(999, "t-999", 1, "SN1", "finished_pending_sync", "key-9", 1_000)
        outbox.enqueueFinish(session, request)
        // The fake clock starts a second past the wall clock and moves only when the test changes
        // `now`.
        var now = System.currentTimeMillis() + 1_000
        val syncer = syncer(object : TimeProvider { override fun nowMillis() = now })

        assertEquals(SyncResult.RETRY, syncer.runLocked())
        // The first refusal gives attempt 1, due 60 000 ms later.
        assertEquals(1 to now + 60_000, dao.finishOutbox(999)!!.let { it.attemptCount to it.nextRetryTime })
        now += 59_999
        // At 59 999 ms the finish is 1 ms short of due, so the run finds nothing to send, reports
        // SUCCESS and leaves the count at 1.
        assertEquals(SyncResult.SUCCESS, syncer.runLocked())
        assertEquals(1, dao.finishOutbox(999)!!.attemptCount)
        now += 1
        // At exactly the due time it is tried again: attempt 2, due 120 000 ms later, so the wait
        // doubles.
        assertEquals(SyncResult.RETRY, syncer.runLocked())
        assertEquals(2 to now + 120_000, dao.finishOutbox(999)!!.let { it.attemptCount to it.nextRetryTime })
    }

    @Test
    fun aRefusedFinishNeverWaitsMoreThanSixteenMinutes() = runBlocking {
        net.signIn()
        outbox.enqueueFinish(RideSessionEntity(996, "t-996", 1, "SN1", "finished_pending_sync", "key-6", 1_000), request)
        var now = System.currentTimeMillis() + 1_000
        val syncer = syncer(object : TimeProvider { override fun nowMillis() = now })
        // Six refusals in a row; after each one the clock jumps to the stored retry time, so every
        // run finds the finish due.
        val waits = List(6) {
            assertEquals(SyncResult.RETRY, syncer.runLocked())
            val next = dao.finishOutbox(996)!!.nextRetryTime
            (next - now).also { now = next }
        }
        // The waits double from 1 minute up to 16 and then stay at 16 (960 000 ms).
        assertEquals(listOf(1L, 2, 4, 8, 16, 16).map { it * 60_000 }, waits)
    }

    @Test
    fun aFinishThatCanNotBeReadIsEndedAndTheNextRideStillFinishes() = runBlocking {
        net.signIn()
        // A queued finish whose stored request no longer decodes, queued before a real ride's.
        dao.insertFinishOutbox(RideFinishOutboxEntity(997, "not json", nextRetryTime = 0, createdAt = 0))
        val started = rideApi.start(StartRideRequest("key-7", listOf(RideDeviceRequest("SN1", "scooter", "Novuto-SN1")))).data!!
        val rideId = started.rideId!!
        outbox.enqueueFinish(RideSessionEntity(rideId, started.telemetryRideId!!, 1, "SN1", "finished_pending_sync", "key-7", 1_000), request)
        // The run as a whole succeeds even though one row could not be decoded.
        assertEquals(SyncResult.SUCCESS, syncer(SystemTimeProvider()).runLocked())
        // The undecodable row is kept but marked terminal, so it is not retried, and the real
        // finish behind it still goes out.
        assertEquals("terminal", dao.finishOutbox(997)!!.syncStatus)
        assertEquals("finished", backend.rides.ride(rideId)!!.status)
        assertNull(dao.finishOutbox(rideId))
    }

    @Test
    fun aServerErrorKeepsTheFinishForRetryAndARefusalEndsIt() = runBlocking {
        net.signIn()
        val session = RideSessionEntity(998, "t-998", 1, "SN1", "finished_pending_sync", "key-8", 1_000)
        outbox.enqueueFinish(session, request)
        // The network answers the finish with this HTTP status.
        var status = 503
        // The interceptor answers every ride API call itself with the current `status` and never
        // calls proceed, so nothing reaches the backend.
        val client = (net.retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor {
            Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(status).message("error")
                .body("{}".toResponseBody("application/json".toMediaType())).build()
        }.build()
        var now = System.currentTimeMillis() + 1_000
        val syncer = syncer(object : TimeProvider { override fun nowMillis() = now }, net.retrofit.newBuilder().client(client).build().create(RideFinishApi::class.java))
        assertEquals(SyncResult.RETRY, syncer.runLocked())
        // A 503 keeps the row pending with attempt 1, due 60 000 ms later.
        assertEquals(Triple(1, now + 60_000, "pending"), dao.finishOutbox(998)!!.let { Triple(it.attemptCount, it.nextRetryTime, it.syncStatus) })
        status = 400
        // Advancing exactly to the retry time makes the row due again.
        now += 60_000
        assertEquals(SyncResult.SUCCESS, syncer.runLocked())
        // A 400 ends the finish as terminal, and the run reports SUCCESS rather than RETRY.
        assertEquals("terminal", dao.finishOutbox(998)!!.syncStatus)
    }

    /**
     * Going offline must not count as a failed try, so the finish is still due the moment the
     * phone is back online.
     */
    @Test
    fun anOfflineRunLeavesTheFinishDueSoItGoesOutAtOnceOnline() = runBlocking {
        net.signIn()
        val started = rideApi.start(StartRideRequest("key-3", listOf(RideDeviceRequest("SN1", "scooter", "Novuto-SN1")))).data!!
        val rideId = started.rideId!!
        val session = RideSessionEntity(rideId, started.telemetryRideId!!, 1, "SN1", "finished_pending_sync", "key-3", 1_000)
        dao.saveSession(session)
        telemetry.enqueueRidePoint(rideId, "SN1", """{"ts":1000}""", createdAt = 1_000)
        outbox.enqueueFinish(session, request)
        // The queued row is read now so its original retry time can be compared after the offline
        // run.
        val queued = dao.finishOutbox(rideId)!!
        val now = System.currentTimeMillis() + 1_000
        val syncer = syncer(object : TimeProvider { override fun nowMillis() = now })
        // The phone has no connection: the run is put off and the queued finish is left as it was.
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val online = manager.getNetworkCapabilities(manager.activeNetwork)
        // Empty capabilities on the active network make the connectivity checker see the phone as
        // offline.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals(SyncResult.RETRY, syncer.runLocked())
        // The attempt count stays 0 and the retry time is unchanged, so no backoff was recorded.
        assertEquals(0 to queued.nextRetryTime, dao.finishOutbox(rideId)!!.let { it.attemptCount to it.nextRetryTime })
        // Back online at the same moment, the finish is still due: it goes out with its point.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, online)
        // Same `now` as the offline run: only the restored network changed, and the finish goes
        // out.
        assertEquals(SyncResult.SUCCESS, syncer.runLocked())
        assertEquals("finished", backend.rides.ride(rideId)!!.status)
        // The one queued point was uploaded before the finish.
        assertEquals(1, backend.rides.telemetry().sumOf { it.points.size })
        assertNull(dao.finishOutbox(rideId))
    }

    /**
     * A pause waiting for the server is sent before the ride's points. While the server refuses
     * it, the points wait too.
     */
    @Test
    fun aPauseTheServerRefusesStaysPendingAndHoldsTheRidesPoints() = runBlocking {
        net.signIn()
        val started = rideApi.start(StartRideRequest("key-4", listOf(RideDeviceRequest("SN1", "scooter", "Novuto-SN1")))).data!!
        val rideId = started.rideId!!
        // Paused while the server was out of reach: the pause waits for the sync.
        dao.saveSession(RideSessionEntity(rideId, started.telemetryRideId!!, 1, "SN1", "paused", "key-4", 1_000, pendingServerAction = "pause"))
        telemetry.enqueueRidePoint(rideId, "SN1", """{"ts":1000}""", createdAt = 1_000)
        // The server answers the first pause with a business error, then serves as usual.
        var refusals = 1
        val client = (net.retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor {
            // refusals-- > 0 holds only for the first /pause call (1 > 0, then 0 > 0), so only
            // that call gets the forged reply.
            if (it.request().url.encodedPath.endsWith("/pause") && refusals-- > 0) {
                // HTTP 200 with a non-success code in the body: the refusal comes from the
                // business code, not the HTTP status.
                Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body("""{"code":50000,"msg":"busy"}""".toResponseBody("application/json".toMediaType())).build()
            } else it.proceed(it.request())
        }.build()
        val syncer = syncer(SystemTimeProvider(), net.retrofit.newBuilder().client(client).build().create(RideFinishApi::class.java))
        assertEquals(SyncResult.RETRY, syncer.runLocked())
        assertEquals("pause", dao.session(rideId)!!.pendingServerAction)
        // While the pause is refused, none of the ride's points are uploaded.
        assertEquals(0, backend.rides.telemetry().size)
        // The next run sends the pause again, and the points after it.
        assertEquals(SyncResult.SUCCESS, syncer.runLocked())
        // Only one pause reached the backend because the refused call never went past the
        // interceptor.
        assertEquals(listOf("pause"), backend.rides.ride(rideId)!!.events)
        assertNull(dao.session(rideId)!!.pendingServerAction)
        assertEquals(1, backend.rides.telemetry().sumOf { it.points.size })
    }

    /** A resume recorded while the pause was on its way to the server stays pending, and holds the ride's points. */
    @Test
    fun aResumeRecordedWhileThePauseWasSentStaysPending() = runBlocking {
        net.signIn()
        val started = rideApi.start(StartRideRequest("key-5", listOf(RideDeviceRequest("SN1", "scooter", "Novuto-SN1")))).data!!
        val rideId = started.rideId!!
        val paused = RideSessionEntity(rideId, started.telemetryRideId!!, 1, "SN1", "paused", "key-5", 1_000, pendingServerAction = "pause")
        dao.saveSession(paused)
        telemetry.enqueueRidePoint(rideId, "SN1", """{"ts":1000}""", createdAt = 1_000)
        // The rider resumes while the pause is being sent.
        val client = (net.retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor {
            if (it.request().url.encodedPath.endsWith("/pause")) {
                // The session is rewritten as active with a pending resume before the pause goes
                // on to the backend.
                runBlocking { dao.saveSession(paused.copy(status = "active", pendingServerAction = "resume")) }
            }
            it.proceed(it.request())
        }.build()
        val syncer = syncer(SystemTimeProvider(), net.retrofit.newBuilder().client(client).build().create(RideFinishApi::class.java))
        assertEquals(SyncResult.SUCCESS, syncer.runLocked())
        // The pause reaches the server, and the resume is not sent in the same run.
        assertEquals(listOf("pause"), backend.rides.ride(rideId)!!.events)
        // The syncer keeps the newer pending action instead of clearing the one it just sent.
        assertEquals("resume", dao.session(rideId)!!.pendingServerAction)
        // With the resume still pending, the ride's point stays unsent.
        assertEquals(0, backend.rides.telemetry().size)
    }

    @Test
    fun aResumeWaitingForTheServerIsSentAsAResume() = runBlocking {
        net.signIn()
        val started = rideApi.start(StartRideRequest("key-6", listOf(RideDeviceRequest("SN1", "scooter", "Novuto-SN1")))).data!!
        val rideId = started.rideId!!
        // The server already holds the ride as paused, so a resume is the valid next event.
        rideApi.pause(rideId)
        // Resumed while the server was out of reach: the resume waits for the sync.
        dao.saveSession(RideSessionEntity(rideId, started.telemetryRideId!!, 1, "SN1", "active", "key-6", 1_000, pendingServerAction = "resume"))
        assertEquals(SyncResult.SUCCESS, syncer(SystemTimeProvider()).runLocked())
        // The pending resume is sent as a resume event after the existing pause.
        assertEquals(listOf("pause", "resume"), backend.rides.ride(rideId)!!.events)
        assertNull(dao.session(rideId)!!.pendingServerAction)
    }

    /** Points of the ride under way that the server does not take hold back every queued finish. */
    @Test
    fun unsentPointsOfTheRideUnderWayHoldBackAQueuedFinish() = runBlocking {
        net.signIn()
        val current = rideApi.start(StartRideRequest("key-2", listOf(RideDeviceRequest("SN1", "scooter", "Novuto-SN1")))).data!!
        val earlier = rideApi.start(StartRideRequest("key-0", listOf(RideDeviceRequest("SN2", "scooter", "Novuto-SN2")))).data!!
        dao.saveSession(RideSessionEntity(current.rideId!!, current.telemetryRideId!!, 1, "SN1", "active", "key-2", 1_000))
        telemetry.enqueueRidePoint(current.rideId!!, "SN1", """{"ts":1000}""", createdAt = 1_000)
        outbox.enqueueFinish(RideSessionEntity(earlier.rideId!!, earlier.telemetryRideId!!, 1, "SN2", "finished_pending_sync", "key-0", 500), request)
        // The telemetry upload answers 503; the ride API serves as usual.
        val down = (net.retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor {
            Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(503).message("error")
                .body("{}".toResponseBody("application/json".toMediaType())).build()
        }.build()
        val refusingTelemetry = DataModule_ProvideTelemetryRepositoryFactory.provideTelemetryRepository(
            dao, net.retrofit.newBuilder().client(down).build().create(TelemetryApi::class.java), net.json, SystemTimeProvider(), DataModule.provideAuthTokenProvider(net.holder),
        )
        // Built directly rather than with syncer, because the helper always uses the shared
        // telemetry repository.
        val syncer = RideFinishSyncer(
            outbox, refusingTelemetry, dao, rideApi, net.json, SystemTimeProvider(), RotatingFileLogger(File(context.filesDir, "ride-flow.log")),
            NetworkCheckerHolder(NetworkConnectivityChecker(context)), DataModule.provideAuthTokenProvider(net.holder),
        )
        assertEquals(SyncResult.RETRY, syncer.runLocked())
        // The earlier ride's finish was not sent while the current ride's points could not be
        // uploaded.
        assertTrue(backend.rides.ride(earlier.rideId!!)!!.status != "finished")
        // Attempt count 0 shows the finish was never tried, so the blocked run adds no backoff.
        assertEquals(0, dao.finishOutbox(earlier.rideId!!)!!.attemptCount)
    }

    @Test
    fun aFinishThatNeverReachedTheServerIsKeptForRetry() = runBlocking {
        net.signIn()
        outbox.enqueueFinish(RideSessionEntity(995, "t-995", 1, "SN1", "finished_pending_sync", "key-5", 1_000), request)
        // The connection breaks before any answer comes.
        val client = (net.retrofit.callFactory() as OkHttpClient).newBuilder().addInterceptor { throw IOException("connection reset") }.build()
        val now = System.currentTimeMillis() + 1_000
        val syncer = syncer(object : TimeProvider { override fun nowMillis() = now }, net.retrofit.newBuilder().client(client).build().create(RideFinishApi::class.java))
        assertEquals(SyncResult.RETRY, syncer.runLocked())
        // A call that never got an answer is handled like a 503: attempt 1, due 60 000 ms later,
        // still pending.
        assertEquals(Triple(1, now + 60_000, "pending"), dao.finishOutbox(995)!!.let { Triple(it.attemptCount, it.nextRetryTime, it.syncStatus) })
    }
}
