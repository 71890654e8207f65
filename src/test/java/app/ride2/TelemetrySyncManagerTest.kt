package app.ride2

import app.api.TelemetryApi
import app.time.SystemTimeProvider
import com.valvivio.novuto.core.ble.LinkObjects
import com.valvivio.novuto.core.data.DataModule
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStub
import stubs.device.FlashRecord
import stubs.device.SensorDevice

/** Job 22: the page's ble.requestFlashTransfer moves the device's Flash records through Room to the backend. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class TelemetrySyncManagerTest {
    private val backend = BackendStub().start()
    private val link = LinkObjects().apply { signIn(backend) }
    private val device = SensorDevice().start()

    @After
    fun tearDown() {
        device.stop()
        backend.stop()
    }

    private val records = (0 until 5).map { FlashRecord(rideOrder = 4, timestampSeconds = 1_760_000_000L + it) }
    // Ids 90, 91 and 89 of SwitchingProvider.
    private val dao = DataModule.provideTelemetryDao(link.database)
    private val repository = DataModule.provideFlashTelemetryRepository(dao)

    private fun requestTransfer() {
        device.flashRecords += records
        // No heartbeat beside the count reply: the transport keeps only one unread frame (RideBleManager.frameReceiver).
        device.heartbeatIntervalMs = 600_000
        val uploader = FlashTelemetryUploader(repository, link.retrofit.create(TelemetryApi::class.java), link.json, SystemTimeProvider())
        val bridge = link.bridge(TelemetrySyncManager(link.client, link.deviceStore, dao, repository, uploader, SystemTimeProvider()))
        assertEquals(0, link.call(bridge, "connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        assertEquals(0, link.call(bridge, "requestFlashTransfer").code)
    }

    @Test
    fun refusedUploadKeepsTheRecordsForRetry() {
        backend.accounts.expireAccessTokens()
        requestTransfer()
        // Stored, and after the refused upload put off for a retry (no longer due now).
        runBlocking {
            withTimeout(30_000) {
                while (repository.due(Int.MAX_VALUE, Long.MAX_VALUE).size < records.size ||
                    repository.due(Int.MAX_VALUE, System.currentTimeMillis()).isNotEmpty()) delay(50)
            }
        }
        assertTrue(device.flashRecords.isEmpty())
        assertTrue(backend.rides.telemetry().isEmpty())
    }

    @Test
    fun flashRecordsAreTransferredStoredAndUploaded() {
        requestTransfer()
        runBlocking { withTimeout(30_000) { while (backend.rides.telemetry().sumOf { it.points.size } < records.size) delay(50) } }

        val batch = backend.rides.telemetry().single()
        assertEquals(device.name to "ride_point", batch.deviceSn to batch.dataType)
        assertEquals(records.map { it.timestampSeconds * 1000 }, batch.points.map { it["ts"]!!.jsonPrimitive.content.toLong() })
        assertTrue(device.flashRecords.isEmpty())
        // Uploaded rows leave device_flash_telemetry.
        runBlocking { withTimeout(5_000) { while (repository.due(Int.MAX_VALUE, Long.MAX_VALUE).isNotEmpty()) delay(50) } }
    }
}
