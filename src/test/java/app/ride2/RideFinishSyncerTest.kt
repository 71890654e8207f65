package app.ride2

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.api.RideFinishApi
import app.api.TelemetryApi
import app.net.AppNetwork
import app.net.NetworkConnectivityChecker
import app.time.SystemTimeProvider
import com.valvivio.novuto.core.data.DataModule
import com.valvivio.novuto.core.data.DataModule_ProvideDatabaseFactory
import com.valvivio.novuto.core.data.DataModule_ProvideRideFinishOutboxRepositoryFactory
import com.valvivio.novuto.core.data.DataModule_ProvideTelemetryDaoFactory
import com.valvivio.novuto.core.data.DataModule_ProvideTelemetryRepositoryFactory
import com.valvivio.novuto.core.data.telemetry.RideSessionEntity
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import com.valvivio.novuto.core.network.dto.RideDeviceRequest
import com.valvivio.novuto.core.network.dto.StartRideRequest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** Job 26: a finished ride queued in the Room finish outbox is synced to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RideFinishSyncerTest {
    private val backend = BackendStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val net = AppNetwork(context, backend)
    private val db = DataModule_ProvideDatabaseFactory.provideDatabase(context)

    @After
    fun close() {
        db.close()
        backend.stop()
    }

    @Test
    fun queuedFinishUploadsPointsThenFinishesTheRideOnce() = runBlocking {
        net.signIn()
        val rideApi = net.retrofit.create(RideFinishApi::class.java)
        val started = rideApi.start(StartRideRequest("key-1", listOf(RideDeviceRequest("SN1", "scooter", "Novuto-SN1")))).data!!
        val rideId = started.rideId!!
        val dao = DataModule_ProvideTelemetryDaoFactory.provideTelemetryDao(db)
        val telemetry = DataModule_ProvideTelemetryRepositoryFactory.provideTelemetryRepository(
            dao, net.retrofit.create(TelemetryApi::class.java), net.json, SystemTimeProvider(), DataModule.provideAuthTokenProvider(net.holder),
        )
        val outbox = DataModule_ProvideRideFinishOutboxRepositoryFactory.provideRideFinishOutboxRepository(dao, net.json)
        val syncer = RideFinishSyncer(
            outbox, telemetry, dao, rideApi, net.json, SystemTimeProvider(), RotatingFileLogger(File(context.filesDir, "ride-flow.log")),
            NetworkCheckerHolder(NetworkConnectivityChecker(context)), DataModule.provideAuthTokenProvider(net.holder),
        )
        val session = RideSessionEntity(rideId, started.telemetryRideId!!, 1, "SN1", "finished_pending_sync", "key-1", 1_000)
        val request = FinishRideRequest(activeDurationSec = 600, distanceM = 2400, trackPolyline = "_p~iF~ps|U", trackPointCount = 2)
        dao.saveSession(session)
        telemetry.enqueueRidePoint(rideId, "SN1", """{"ts":1000}""", createdAt = 1_000)
        outbox.enqueueFinish(session, request)

        assertEquals(SyncResult.SUCCESS, syncer.runLocked())

        val ride = backend.rides.ride(rideId)!!
        assertEquals("finished", ride.status)
        assertEquals("2400", ride.finish!!["distanceM"].toString())
        assertEquals(listOf(started.telemetryRideId), backend.rides.telemetry().map { it.rideId })
        assertEquals("finished", dao.session(rideId)!!.status)
        assertNull(dao.finishOutbox(rideId))
        // Each uploaded chunk is logged (RouteLambda kind 0).
        assertTrue(File(context.filesDir, "ride-flow.log").readText().contains("停止骑行同步 | 批量上传进度 | rideId=$rideId | chunk=1/1"))

        // Sent again (its answer was lost): the server's "already finished" counts as done.
        outbox.enqueueFinish(session, request)
        assertEquals(SyncResult.SUCCESS, syncer.runLocked())
        assertNull(dao.finishOutbox(rideId))
    }
}
