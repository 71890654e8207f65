package app.ride2

import com.valvivio.novuto.core.ble.hangUp
import com.valvivio.novuto.core.ble.newSensorDevice
import com.valvivio.novuto.core.ble.LinkObjects
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.core.data.telemetry.DeviceFlashTelemetryEntity
import com.valvivio.novuto.core.data.telemetry.FlashTelemetryRepository
import com.valvivio.novuto.core.data.telemetry.RideSessionEntity
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.valvivio.novuto.MainActivity
import org.robolectric.Robolectric
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.os.SystemClock
import app.time.TimeProvider
import app.ride3.ConnectionState
import java.net.URI
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStub
import stubs.device.FlashRecord
import stubs.device.RideSample

/** Job 22: the page's ble.requestFlashTransfer moves the device's Flash records through Room to the backend; stopFlashTransfer ends it, and a running ride has none. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class TelemetrySyncManagerTest {
    companion object {
        private val backend = BackendStub()

        /** Before the Application, whose component builds the Retrofit, is created. */
        @BeforeClass @JvmStatic
        fun startBackend() {
            backend.start()
            System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val link = LinkObjects().apply { signIn(backend) }
    private val device = newSensorDevice().start()

    @After
    fun tearDown() {
        link.client.hangUp()
        device.stop()
    }

    private val earlier = backend.rides.telemetry().size // the class's backend: batches of tests before
    private val sample = RideSample(ax = 1.5f, gy = -2.25f, tof = List(64) { it * 10 }, posture = 3, slopeLevel = 2, realtimeSlope = 4.5f, cadence = 80)
    private val records = (0 until 5).map { FlashRecord(rideOrder = 4, timestampSeconds = 1_760_000_000L + it, sample = sample) }
    // The app's device_flash_telemetry store (id 90), the one the bridge's flash sync (id 89) fills.
    private val repository = link.component.flashTelemetryRepositoryProvider.get() as FlashTelemetryRepository

    private fun requestTransfer(flash: List<FlashRecord> = records) {
        device.flashRecords += flash
        // No heartbeat beside the count reply: the transport keeps only one unread frame (RideBleManager.frameReceiver).
        device.heartbeatIntervalMs = 600_000
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        assertEquals(0, link.call("requestFlashTransfer").code)
    }

    @Test
    fun aTransferAskedWithNoLinkIsRefused() {
        assertEquals(500 to "蓝牙已断开", link.call("requestFlashTransfer").let { it.code to it.message })
    }

    @Test
    fun noTransferDuringARide() {
        // A ride is running: its data streams live, and the device keeps its Flash.
        val dao = link.component.telemetryDaoProvider.get() as TelemetryDao
        runBlocking { dao.saveSession(RideSessionEntity(7, "tele-7", 1, device.name, "paused", "key-7", 1_000)) }
        requestTransfer()
        // Not even the round's first query goes out.
        Thread.sleep(3_000)
        assertTrue(device.received(0xC0).isEmpty())
        assertEquals(records.size, device.flashRecords.size)
        assertTrue(runBlocking { repository.due(Int.MAX_VALUE, Long.MAX_VALUE) }.isEmpty())
    }

    @Test
    fun refusedUploadKeepsTheRecordsForRetry() {
        backend.accounts.expireAccessTokens()
        backend.accounts.expireRefreshTokens() // no refresh either: the upload is refused
        requestTransfer()
        // Stored, and after the refused upload put off for a retry (no longer due now).
        runBlocking {
            withTimeout(30_000) {
                while (repository.due(Int.MAX_VALUE, Long.MAX_VALUE).size < records.size ||
                    repository.due(Int.MAX_VALUE, System.currentTimeMillis()).isNotEmpty()) {
                    // The refused session is handled on the main thread.
                    shadowOf(Looper.getMainLooper()).idle()
                    delay(50)
                }
            }
        }
        assertTrue(device.flashRecords.isEmpty())
        assertEquals(earlier, backend.rides.telemetry().size)
    }

    @Test
    fun flashRecordsAreTransferredStoredAndUploaded() {
        requestTransfer()
        runBlocking {
            withTimeout(30_000) {
                while (backend.rides.telemetry().drop(earlier).sumOf { it.points.size } < records.size) {
                    shadowOf(Looper.getMainLooper()).idle()
                    delay(50)
                }
            }
        }

        val batch = backend.rides.telemetry().drop(earlier).single()
        assertEquals(device.name to "ride_point", batch.deviceSn to batch.dataType)
        assertEquals(records.map { it.timestampSeconds * 1000 }, batch.points.map { it["ts"]!!.jsonPrimitive.content.toLong() })
        // Each record's fields go up under their own names.
        val fields = listOf("deviceRideOrder", "accelX", "gyroY", "posture", "slopeLevel", "realtimeSlope", "cadence")
        assertEquals(listOf("4", "1.5", "-2.25", "3", "2", "4.5", "80.0"), fields.map { batch.points[0][it]!!.jsonPrimitive.content })
        assertTrue(batch.points[0]["tofMatrix"]!!.jsonPrimitive.content.startsWith("[0,10,20,"))
        assertTrue(device.flashRecords.isEmpty())
        // Uploaded rows leave device_flash_telemetry.
        runBlocking { withTimeout(5_000) { while (repository.due(Int.MAX_VALUE, Long.MAX_VALUE).isNotEmpty()) delay(50) } }
    }

    /** A round uploads only its own device's due rows; another device's stay for that device. */
    @Test
    fun aRoundLeavesAnotherDevicesRowsForThatDevice() {
        val other = DeviceFlashTelemetryEntity("SN-OTHER", 1, 1_000, """{"ts":1000}""", 0, 0, 0)
        runBlocking { repository.saveIgnoringDuplicate(other) }
        requestTransfer()
        runBlocking {
            withTimeout(30_000) {
                while (backend.rides.telemetry().size == earlier || repository.due(Int.MAX_VALUE, Long.MAX_VALUE).size > 1) {
                    shadowOf(Looper.getMainLooper()).idle()
                    delay(50)
                }
            }
        }
        assertEquals(listOf(device.name to records.size), backend.rides.telemetry().drop(earlier).map { it.deviceSn to it.points.size })
        assertEquals(listOf(other), runBlocking { repository.due(Int.MAX_VALUE, Long.MAX_VALUE) })
    }

    /** The "HomeFlash" sync that MainActivity starts takes the records up once the device connects, without the page asking. */
    @Test
    fun theShellsFlashSyncUploadsTheRecordsOnConnect() {
        device.flashRecords += records
        device.heartbeatIntervalMs = 600_000
        getInstrumentation().runOnMainSync { Robolectric.buildActivity(MainActivity::class.java).setup() }
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        // The link keeps one unread frame, so an answer can be lost among the connect's others; the
        // app asks again each time the link comes back.
        for (attempt in 1..3) {
            if (runBlocking { withTimeoutOrNull(12_000) { while (backend.rides.telemetry().drop(earlier).sumOf { it.points.size } < records.size) delay(50) } } != null) break
            device.dropLink()
        }
        assertEquals(records.size, backend.rides.telemetry().drop(earlier).sumOf { it.points.size })
        assertTrue(device.flashRecords.isEmpty())
    }

    /** A device left riding (its ride was finished out of its reach) streams live data beside the transfer: the round still ends, uploads, and lets rides start. */
    @Test
    fun liveRideDataBesideTheTransferLetsTheRoundEnd() {
        device.rideOrder = 9
        device.rideStatus = 1
        device.rideDataIntervalMs = 100
        requestTransfer()
        runBlocking {
            withTimeout(30_000) {
                while (backend.rides.telemetry().size == earlier || link.client.transferActiveFlow.value) {
                    shadowOf(Looper.getMainLooper()).idle()
                    delay(50)
                }
            }
        }
    }

    /** An empty Flash: the round ends on the device's count of 0 with no transfer asked, and still takes up the device's due rows. */
    @Test
    fun anEmptyFlashEndsTheRoundUnaskedAndItsDueRowsStillGoUp() {
        runBlocking { repeat(3) { repository.saveIgnoringDuplicate(DeviceFlashTelemetryEntity(device.name, 2, 1_000L + it, """{"ts":${1_000 + it}}""", 0, 0, 0)) } }
        requestTransfer(emptyList())
        // Ended by the count, not by the round's 30 s timeout.
        runBlocking {
            withTimeout(15_000) {
                while (repository.due(Int.MAX_VALUE, Long.MAX_VALUE).isNotEmpty()) {
                    shadowOf(Looper.getMainLooper()).idle()
                    delay(50)
                }
            }
        }
        assertEquals(listOf(3), backend.rides.telemetry().drop(earlier).map { it.points.size })
        assertEquals(listOf(0), device.received(0xC0).map { it.payload[0].toInt() })
    }

    /** stopFlashTransfer with no round running sends the state query, which ends a transfer on the device; its Flash stays. */
    @Test
    fun stopWithNoRoundRunningSendsTheStateQuery() {
        device.flashRecords += records
        device.heartbeatIntervalMs = 600_000
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        val before = device.received(0xB1).size
        assertEquals(0, link.call("stopFlashTransfer").code)
        assertTrue(device.awaitFrames(0xB1, before + 1) != null)
        assertEquals(records.size, device.flashRecords.size)
        assertTrue(device.received(0xC0).isEmpty())
    }

    @Test
    fun stopFlashTransferEndsTheRoundAndUploadsWhatCame() {
        requestTransfer((0 until 200).map { FlashRecord(rideOrder = 5, timestampSeconds = 1_760_100_000L + it) })
        runBlocking { withTimeout(30_000) { while (repository.due(Int.MAX_VALUE, Long.MAX_VALUE).size < 20) delay(5) } }
        // Asked again while it runs, the transfer is the running one.
        assertEquals(0, link.call("requestFlashTransfer").code)
        assertEquals(0, link.call("stopFlashTransfer").code)
        runBlocking {
            withTimeout(30_000) {
                while (backend.rides.telemetry().size == earlier) {
                    shadowOf(Looper.getMainLooper()).idle()
                    delay(50)
                }
            }
        }
        // The device keeps what it didn't hand over, and sends no more; what came is uploaded.
        val left = device.flashRecords.size
        assertEquals(200 - left, backend.rides.telemetry().drop(earlier).single().points.size)
        assertTrue(left > 100)
        Thread.sleep(500)
        assertEquals(left, device.flashRecords.size)
    }

    /** The device drops each record it hands over, so rows whose upload failed offline are the only copy: once due, a later transfer takes them up. */
    @Test
    @Config(instrumentedPackages = ["app.time"]) // the app's clock follows SystemClock, which the test moves on
    fun recordsWhoseUploadFailedOfflineGoUpAtALaterTransfer() {
        val clock = link.component.timeProviderProvider.get() as TimeProvider
        val port = URI(backend.baseUrl()).port
        backend.stop()
        requestTransfer()
        runBlocking {
            withTimeout(30_000) {
                // Stored, and after the failed upload put off for a retry.
                while (repository.due(Int.MAX_VALUE, Long.MAX_VALUE).size < records.size ||
                    repository.due(Int.MAX_VALUE, clock.nowMillis()).isNotEmpty()) {
                    shadowOf(Looper.getMainLooper()).idle()
                    delay(50)
                }
            }
        }
        assertTrue(device.flashRecords.isEmpty())
        backend.start(port)
        // Past the retry's minute the page asks again; the device has nothing left.
        SystemClock.setCurrentTimeMillis(maxOf(clock.nowMillis(), System.currentTimeMillis()) + 120_000)
        runBlocking {
            withTimeout(30_000) {
                // A request while the first round still holds its lock is dropped: asked until one runs.
                while (backend.rides.telemetry().drop(earlier).sumOf { it.points.size } < records.size) {
                    assertEquals(0, link.call("requestFlashTransfer").code)
                    withTimeoutOrNull(3_000) {
                        while (backend.rides.telemetry().size == earlier) {
                            shadowOf(Looper.getMainLooper()).idle()
                            delay(50)
                        }
                    }
                }
            }
        }
        assertEquals(records.map { it.timestampSeconds * 1000 }, backend.rides.telemetry().drop(earlier).single().points.map { it["ts"]!!.jsonPrimitive.content.toLong() })
        runBlocking { withTimeout(5_000) { while (repository.due(Int.MAX_VALUE, Long.MAX_VALUE).isNotEmpty()) delay(50) } }
    }

    /** The link drops mid-transfer: the round ends at the drop and uploads what came; the device keeps the rest, which a later transfer takes up, each record once. */
    @Test
    fun aTransferCutByTheLinkDroppingUploadsWhatCameAndALaterOneTheRest() {
        val flash = (0 until 200).map { FlashRecord(rideOrder = 6, timestampSeconds = 1_760_200_000L + it) }
        requestTransfer(flash)
        runBlocking { withTimeout(30_000) { while (repository.due(Int.MAX_VALUE, Long.MAX_VALUE).size < 20) delay(5) } }
        device.dropLink()
        // Ended by the drop, not by the round's 30 s timeout.
        runBlocking {
            withTimeout(15_000) {
                while (backend.rides.telemetry().size == earlier || link.client.transferActiveFlow.value) {
                    shadowOf(Looper.getMainLooper()).idle()
                    delay(50)
                }
            }
        }
        val first = backend.rides.telemetry().drop(earlier).single().points.size
        assertTrue(first in 20 until 200)
        assertEquals(200 - first, device.flashRecords.size)
        // The link comes back by itself, and the page asks again (a request while the round's lock is still held is dropped).
        link.awaitState(ConnectionState.CONNECTED)
        runBlocking {
            withTimeout(30_000) {
                while (backend.rides.telemetry().drop(earlier).sumOf { it.points.size } < flash.size) {
                    assertEquals(0, link.call("requestFlashTransfer").code)
                    withTimeoutOrNull(3_000) {
                        while (backend.rides.telemetry().size == earlier + 1) {
                            shadowOf(Looper.getMainLooper()).idle()
                            delay(50)
                        }
                    }
                }
            }
        }
        val uploaded = backend.rides.telemetry().drop(earlier).flatMap { batch -> batch.points.map { it["ts"]!!.jsonPrimitive.content.toLong() } }
        assertEquals(flash.map { it.timestampSeconds * 1000 }, uploaded.sorted())
        assertTrue(device.flashRecords.isEmpty())
    }
}
