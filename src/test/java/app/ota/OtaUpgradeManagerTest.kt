package app.ota

import app.ride3.ConnectionState
import com.valvivio.novuto.core.ble.LinkObjects
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStub
import stubs.device.SensorDevice

/** Job 21: the page's ble.otaStart / otaCancel with a firmware file the backend serves. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class OtaUpgradeManagerTest {
    private val backend = BackendStub().start()
    private val link = LinkObjects()
    private val device = SensorDevice().start()
    private val bridge = link.bridge
    private val states = CopyOnWriteArrayList<DownloadStatus>()
    private val image = Random(7).nextBytes(232 * 60 + 100)

    @After
    fun tearDown() {
        device.stop()
        backend.stop()
    }

    private fun otaStart(url: String = backend.fileUrl("firmware/fw.bin")): com.valvivio.novuto.core.bridge.BridgeResult {
        backend.putFile("firmware/fw.bin", image)
        val sha = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        return link.call("otaStart", """{"deviceName":"${device.name}","sessionId":"s1","targetVersion":"1.2.3",
            "downloadUrl":"$url","fileSize":${image.size},"fileSha256":"$sha"}""")
    }

    private fun connect() {
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
    }

    private fun outcome() = runBlocking {
        withTimeout(40_000) {
            link.ota.results.first { it is FailedResult || it in setOf(DownloadStatus.Completed, DownloadStatus.OtaDownloadCancelled, DownloadStatus.OutcomeUnconfirmed) }
        }
    }

    @Test
    fun firmwareReachesTheDeviceWholeWithProgress() {
        bridge.otaStateReporter = { states += it } // NovutoApplication: OtaStateNotifier -> ble.otaStateChanged
        connect()
        // The device reboots into the new image; the app's reconnect (ReconnectJob / RideHeartbeat) brings the link back.
        CoroutineScope(Dispatchers.IO).launch {
            link.client.connectionStateFlow.first { it == ConnectionState.DISCONNECTED }
            link.client.reconnectIfNeeded()
        }
        assertEquals(0, otaStart().code)
        assertEquals(DownloadStatus.Completed, outcome())
        assertArrayEquals(image, device.firmwareBytes)
        assertEquals("1.2.3", device.firmwareVersion)
        assertTrue(states.toString(), states.any { it is DownloadProgress } && states.any { it is TransferProgress })
    }

    @Test
    fun cancelStopsTheTransfer() {
        connect()
        // The page's otaCancel on the first chunk's progress, run in the state's setter (Unconfined), so it
        // lands before the next chunk on any machine.
        val cancel = CoroutineScope(Dispatchers.Unconfined).async {
            link.ota.results.first { it is TransferProgress }
            bridge.handle("otaCancel", "{}")
        }
        assertEquals(0, otaStart().code)
        assertEquals(DownloadStatus.OtaDownloadCancelled, outcome())
        assertEquals(0, runBlocking { cancel.await() }.code)
        assertNotNull(device.awaitFrames(212)) // the abort is written without waiting for the device
        assertTrue(device.firmwareBytes.size < image.size)
        assertEquals("1.0.0", device.firmwareVersion)
    }

    @Test
    fun startWithoutLinkIsRefusedAndTheDownloadDropped() {
        val result = otaStart()
        assertEquals(409 to "蓝牙未连接", result.code to result.message)
        assertTrue(java.io.File(link.context.cacheDir, "ota").listFiles()!!.isEmpty())
    }

    @Test
    fun urlThatIsNotHttpIsRefused() {
        val result = otaStart("file:///data/fw.bin")
        assertEquals(400, result.code)
        assertEquals("升级包地址无效", result.message)
        assertEquals(OtaFailureReason.DownloadPackage, (link.ota.results.value as FailedResult).recoveryReason)
    }
}
