package app.ota

import com.valvivio.novuto.core.ble.hangUp
import com.valvivio.novuto.core.ble.newSensorDevice
import com.valvivio.novuto.core.ble.LinkObjects
import app.ride3.ConnectionState
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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

/** Job 21: the page's ble.otaStart / otaCancel with a firmware file the backend serves, and its otaLog. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class OtaUpgradeManagerTest {
    private val backend = BackendStub().start()
    private val link = LinkObjects()
    private val device = newSensorDevice().start()
    private val bridge = link.bridge
    private val image = Random(7).nextBytes(232 * 60 + 100)

    @After
    fun tearDown() {
        link.client.hangUp()
        device.stop()
        backend.stop()
    }

    /** The page's ble.otaStart: code and message of the result its callback gets. */
    private fun otaStart(url: String = backend.fileUrl("firmware/fw.bin")): Pair<Int, String> {
        backend.putFile("firmware/fw.bin", image)
        val sha = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        val result = link.pageCall("otaStart", """{"deviceName":"${device.name}","sessionId":"s1","targetVersion":"1.2.3",
            "downloadUrl":"$url","fileSize":${image.size},"fileSha256":"$sha"}""")
        return result["code"]!!.jsonPrimitive.int to result["message"]!!.jsonPrimitive.content
    }

    private fun connect() {
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
    }

    private fun outcome() = runBlocking {
        withTimeout(40_000) {
            link.ota.results.first { it is FailedResult || it in setOf(DownloadStatus.Completed, DownloadStatus.OtaDownloadCancelled, DownloadStatus.OutcomeUnconfirmed, DownloadStatus.AlreadyCurrent) }
        }
    }

    @Test
    fun firmwareReachesTheDeviceWholeWithProgress() {
        connect()
        // The device reboots into the new image; the app's own reconnect brings the link back, which confirms the upgrade.
        assertEquals(0, otaStart().first)
        assertEquals(DownloadStatus.Completed, outcome())
        assertArrayEquals(image, device.firmwareBytes)
        assertEquals("1.2.3", device.firmwareVersion)
        runBlocking { withTimeout(10_000) { link.client.versionFlow.first { it == "1.2.3" } } }
        // The page follows the upgrade through its ble.otaStateChanged events.
        val phases = { link.pageEvents("ble.otaStateChanged").map { it["phase"]!!.jsonPrimitive.content } }
        runBlocking { withTimeout(5_000) { while ("completed" !in phases()) delay(20) } }
        assertTrue(phases().toString(), phases().containsAll(listOf("downloading", "transferring", "finalizing")))
    }

    /** A device that already runs the target version answers the start with status 2; the page hears alreadyCurrent. */
    @Test
    fun startOfTheRunningVersionEndsAlreadyCurrent() {
        device.firmwareVersion = "1.2.3"
        connect()
        assertEquals(0, otaStart().first)
        assertEquals(DownloadStatus.AlreadyCurrent, outcome())
        val phases = { link.pageEvents("ble.otaStateChanged").map { it["phase"]!!.jsonPrimitive.content } }
        runBlocking { withTimeout(5_000) { while ("alreadyCurrent" !in phases()) delay(20) } }
        assertTrue(device.firmwareBytes.isEmpty())
    }

    @Test
    fun deviceRefusalFailsTheUpgradeAndBlocksANewStartOnTheSameLink() {
        device.rejectOta = true
        connect()
        assertEquals(0, otaStart().first)
        assertEquals("设备拒绝升级请求", (outcome() as FailedResult).reason)
        assertNotNull(device.awaitFrames(212))
        device.rejectOta = false
        runBlocking { withTimeout(5_000) { while (link.ota.isUpgradeActive()) delay(20) } }
        assertEquals(409 to "本次升级失败后请重新连接设备", otaStart())
        assertTrue(device.firmwareBytes.isEmpty())
    }

    @Test
    fun cancelStopsTheTransfer() {
        connect()
        // The page's otaCancel on the first chunk's progress, run in the state's setter (Unconfined), so it
        // lands before the next chunk on any machine.
        // Before that, the page's disconnect is refused while the upgrade runs, and the link stays.
        val cancel = CoroutineScope(Dispatchers.Unconfined).async {
            link.ota.results.first { it is TransferProgress }
            bridge.handle("disconnect", "{}") to bridge.handle("otaCancel", "{}")
        }
        assertEquals(0, otaStart().first)
        assertEquals(DownloadStatus.OtaDownloadCancelled, outcome())
        val (disconnect, cancelled) = runBlocking { cancel.await() }
        assertEquals(409 to "OTA upgrade is active", disconnect.code to disconnect.message)
        assertEquals(0, cancelled.code)
        assertTrue(device.connected)
        assertNotNull(device.awaitFrames(212)) // the abort is written without waiting for the device
        assertTrue(device.firmwareBytes.size < image.size)
        assertEquals("1.0.0", device.firmwareVersion)
    }

    /** The page's otaCancel while the firmware still downloads: the start answers 499, the page hears cancelled, and nothing reaches the device. */
    @Test
    fun cancelDuringTheDownloadSendsNothingToTheDevice() {
        connect()
        // The page's otaCancel on the first chunk's download progress, run in the state's setter (Unconfined), so
        // it lands before the next chunk is read.
        val cancel = CoroutineScope(Dispatchers.Unconfined).async {
            link.ota.results.first { it is DownloadProgress && it.downloadedBytes > 0 }
            bridge.handle("otaCancel", "{}") as com.valvivio.novuto.core.bridge.BridgeResult
        }
        assertEquals(499 to "cancelled", otaStart())
        assertEquals(0 to "cancelling", runBlocking { cancel.await() }.let { it.code to it.message })
        val phases = { link.pageEvents("ble.otaStateChanged").map { it["phase"]!!.jsonPrimitive.content } }
        runBlocking { withTimeout(5_000) { while ("cancelled" !in phases()) delay(20) } }
        assertTrue(device.firmwareBytes.isEmpty())
        assertEquals("1.0.0", device.firmwareVersion)
    }

    /** The page's otaCancel with no upgrade running: refused as not active, the page hears no phase, and no abort reaches the device. */
    @Test
    fun cancelWithNothingRunningIsRefused() {
        connect()
        val cancelled = link.pageCall("otaCancel")
        assertEquals(409 to "OTA is not active", cancelled["code"]!!.jsonPrimitive.int to cancelled["message"]!!.jsonPrimitive.content)
        assertTrue(link.pageEvents("ble.otaStateChanged").isEmpty())
        assertTrue(device.received(212).isEmpty())
    }

    /** The page's otaStart with a blank device name, or a package with no target version: each is refused (400) before the firmware is fetched, and nothing reaches the device. */
    @Test
    fun startWithoutDeviceOrVersionIsRefusedBeforeTheDownload() {
        connect()
        backend.putFile("firmware/fw.bin", image)
        val sha = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        val file = """"downloadUrl":"${backend.fileUrl("firmware/fw.bin")}","fileSize":${image.size},"fileSha256":"$sha""""
        val start = { params: String -> link.pageCall("otaStart", params).let { it["code"]!!.jsonPrimitive.int to it["message"]!!.jsonPrimitive.content } }
        assertEquals(400 to "deviceName is required", start("""{"deviceName":" ","sessionId":"s1","targetVersion":"1.2.3",$file}"""))
        assertEquals(400 to "firmware payload is required", start("""{"deviceName":"${device.name}","sessionId":"s1",$file}"""))
        assertTrue(backend.requests.toString(), backend.requests.none { "firmware" in it })
        assertTrue(device.received(209).isEmpty() && device.received(210).isEmpty())
    }

    /** The page's otaStart again (a second tap) while the firmware downloads and while it is flashed: both are refused as busy, and the first upgrade flashes the image whole. */
    @Test
    fun aSecondStartWhileOneRunsIsRefusedAndTheFirstCompletes() {
        connect()
        val again = """{"deviceName":"${device.name}","sessionId":"s2","targetVersion":"1.2.3","downloadUrl":"${backend.fileUrl("firmware/fw.bin")}"}"""
        // In the state's setter (Unconfined), as the cancel: on the download's first chunk, then on the transfer's.
        val refused = CoroutineScope(Dispatchers.Unconfined).async {
            link.ota.results.first { it is DownloadProgress && it.downloadedBytes > 0 }
            val downloading = bridge.handle("otaStart", again) as com.valvivio.novuto.core.bridge.BridgeResult
            link.ota.results.first { it is TransferProgress }
            val transferring = bridge.handle("otaStart", again) as com.valvivio.novuto.core.bridge.BridgeResult
            listOf(downloading, transferring).map { it.code to it.message }
        }
        assertEquals(0, otaStart().first)
        assertEquals(DownloadStatus.Completed, outcome())
        assertEquals(List(2) { 409 to "OTA upgrade is active" }, runBlocking { refused.await() })
        assertArrayEquals(image, device.firmwareBytes)
    }

    /** The link lost during the transfer fails the upgrade as a lost link; the page hears why, and the device keeps its version. */
    @Test
    fun linkLostDuringTheTransferFailsAsDisconnected() {
        connect()
        // On the first chunk's progress (in the state's setter, as the cancel) the link drops; the
        // transfer is held until the app has seen it.
        val dropped = CoroutineScope(Dispatchers.Unconfined).async {
            link.ota.results.first { it is TransferProgress }
            device.dropLink()
            runBlocking { withTimeout(10_000) { link.ota.connection.connectionStateFlow.first { it != ConnectionState.CONNECTED } } }
        }
        assertEquals(0, otaStart().first)
        val failed = outcome() as FailedResult
        assertEquals("等待设备升级响应超时" to OtaFailureReason.BleDisconnected, failed.reason to failed.recoveryReason)
        runBlocking { dropped.await() }
        val failedEvent = { link.pageEvents("ble.otaStateChanged").lastOrNull { it["phase"]!!.jsonPrimitive.content == "failed" } }
        runBlocking { withTimeout(5_000) { while (failedEvent() == null) delay(20) } }
        assertEquals("bleDisconnected", failedEvent()!!["recoveryReason"]!!.jsonPrimitive.content)
        assertTrue(device.firmwareBytes.size < image.size)
        assertEquals("1.0.0", device.firmwareVersion)
    }

    /** The device's final check (211) rejects an image that reached it changed: the upgrade fails with that reason, the device keeps its version, and a new start on the same link is refused. */
    @Test
    fun finalCheckRejectedFailsTheUpgradeAndKeepsTheVersion() {
        connect()
        // On the first chunk's progress (in the state's setter, as the cancel) the package's last byte
        // changes on the phone, so the image the device puts together no longer has the SHA-256 the start gave.
        val changed = CoroutineScope(Dispatchers.Unconfined).async {
            link.ota.results.first { it is TransferProgress }
            RandomAccessFile(File(link.context.cacheDir, "ota").listFiles()!!.single(), "rw").use {
                it.seek(image.size - 1L)
                it.write(image.last().toInt() xor 0xff)
            }
        }
        assertEquals(0, otaStart().first)
        assertEquals("设备未通过升级校验", (outcome() as FailedResult).reason)
        runBlocking { changed.await() }
        assertEquals(image.size, device.firmwareBytes.size)
        assertEquals("1.0.0", device.firmwareVersion)
        runBlocking { withTimeout(5_000) { while (link.ota.isUpgradeActive()) delay(20) } }
        assertEquals(409 to "本次升级失败后请重新连接设备", otaStart())
    }

    /** The device gives no answer to the final check (211): the upgrade ends unconfirmed, not completed, the page hears so, and a new start on the same link is refused. */
    @Test
    fun unansweredFinalCheckEndsUnconfirmed() {
        connect()
        // On Finalizing (in the state's setter, as the cancel) the device's thread is held: the 211
        // reaches it, and it answers nothing until the test ends.
        val worker = SensorDevice::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(device) as ExecutorService
        val held = CoroutineScope(Dispatchers.Unconfined).async {
            link.ota.results.first { it == DownloadStatus.Finalizing }
            worker.execute { runCatching { CountDownLatch(1).await() } }
        }
        assertEquals(0, otaStart().first)
        assertEquals(DownloadStatus.OutcomeUnconfirmed, outcome())
        runBlocking { held.await() }
        val phases = { link.pageEvents("ble.otaStateChanged").map { it["phase"]!!.jsonPrimitive.content } }
        runBlocking { withTimeout(5_000) { while ("outcomeUnconfirmed" !in phases()) delay(20) } }
        assertTrue(phases().toString(), "completed" !in phases())
        assertEquals("1.0.0", device.firmwareVersion)
        runBlocking { withTimeout(5_000) { while (link.ota.isUpgradeActive()) delay(20) } }
        assertEquals(409 to "本次升级失败后请重新连接设备", otaStart())
    }

    /** A download the server cuts off (it promised the whole file, sent half and closed): the start fails on the file's size, the page hears a package failure, nothing reaches the device, and the page's retry flashes the whole image. */
    @Test
    fun downloadCutOffFailsAndTheRetryFlashesTheWholeImage() {
        connect()
        val cutting = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
        cutting.createContext("/") { ex ->
            ex.sendResponseHeaders(200, image.size.toLong())
            ex.responseBody.write(image, 0, image.size / 2)
            ex.responseBody.flush()
            runCatching { ex.close() }
        }
        cutting.start()
        try {
            assertEquals(400 to "升级包大小校验失败", otaStart("http://localhost:${cutting.address.port}/fw.bin"))
        } finally {
            cutting.stop(0)
        }
        val failed = link.ota.results.value as FailedResult
        assertEquals(OtaFailureReason.DownloadPackage, failed.recoveryReason)
        val failedEvent = { link.pageEvents("ble.otaStateChanged").lastOrNull { it["phase"]!!.jsonPrimitive.content == "failed" } }
        runBlocking { withTimeout(5_000) { while (failedEvent() == null) delay(20) } }
        assertEquals("downloadPackage", failedEvent()!!["recoveryReason"]!!.jsonPrimitive.content)
        assertTrue(File(link.context.cacheDir, "ota").listFiles()!!.isEmpty())
        assertTrue(device.received(209).isEmpty() && device.received(210).isEmpty())
        // The page's retry from the backend, on the same link.
        assertEquals(0, otaStart().first)
        assertEquals(DownloadStatus.Completed, outcome())
        assertArrayEquals(image, device.firmwareBytes)
        assertEquals("1.2.3", device.firmwareVersion)
    }

    /** A file that comes down whole but whose SHA-256 is not the one the start gave (a changed file on the server): the start fails, and not one frame reaches the device. */
    @Test
    fun downloadWithAnotherSha256IsRefusedAndNothingReachesTheDevice() {
        connect()
        val changed = image.copyOf().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 0x01).toByte() }
        backend.putFile("firmware/changed.bin", changed)
        assertEquals(400 to "升级包 SHA-256 校验失败", otaStart(backend.fileUrl("firmware/changed.bin")))
        assertEquals(OtaFailureReason.DownloadPackage, (link.ota.results.value as FailedResult).recoveryReason)
        assertTrue(File(link.context.cacheDir, "ota").listFiles()!!.isEmpty())
        assertTrue(device.received(209).isEmpty() && device.received(210).isEmpty())
        assertEquals("1.0.0", device.firmwareVersion)
    }

    /** A download whose connection the server resets mid-file: the start fails as a network failure (not a package one), the page hears downloadNetwork, the partial file is gone, and nothing reaches the device. */
    @Test
    fun downloadResetMidFileFailsAsANetworkFailure() {
        connect()
        val server = java.net.ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress())
        val firstChunkRead = CountDownLatch(1)
        // The server sends the headers and half the file, then resets the connection (RST) once the app has read a chunk.
        Thread {
            runCatching {
                server.accept().use { socket ->
                    val request = socket.getInputStream().bufferedReader()
                    while (request.readLine().orEmpty().isNotEmpty()) Unit
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${image.size}\r\n\r\n".toByteArray() + image.copyOf(image.size / 2))
                    socket.getOutputStream().flush()
                    firstChunkRead.await(20, java.util.concurrent.TimeUnit.SECONDS)
                    socket.setSoLinger(true, 0)
                }
            }
        }.apply { isDaemon = true }.start()
        // The first chunk's download progress, seen in the state's setter (Unconfined, as the cancel), releases the reset.
        CoroutineScope(Dispatchers.Unconfined).async {
            link.ota.results.first { it is DownloadProgress && it.downloadedBytes > 0 }
            firstChunkRead.countDown()
        }
        try {
            assertEquals(400, otaStart("http://localhost:${server.localPort}/fw.bin").first)
        } finally {
            server.close()
        }
        assertEquals(OtaFailureReason.DownloadNetwork, (link.ota.results.value as FailedResult).recoveryReason)
        val failedEvent = { link.pageEvents("ble.otaStateChanged").lastOrNull { it["phase"]!!.jsonPrimitive.content == "failed" } }
        runBlocking { withTimeout(5_000) { while (failedEvent() == null) delay(20) } }
        assertEquals("downloadNetwork", failedEvent()!!["recoveryReason"]!!.jsonPrimitive.content)
        assertTrue(File(link.context.cacheDir, "ota").listFiles()!!.isEmpty())
        assertTrue(device.received(209).isEmpty() && device.received(210).isEmpty())
    }

    /** A firmware URL the server answers with an error status (the file is gone: 404): the start fails with the download's own message as a package failure, and nothing reaches the device. */
    @Test
    fun downloadAnsweredWithAnErrorStatusFails() {
        connect()
        assertEquals(400 to "升级包下载失败", otaStart(backend.fileUrl("firmware/gone.bin")))
        assertTrue("GET /app/firmware/gone.bin" in backend.requests)
        assertEquals(OtaFailureReason.DownloadPackage, (link.ota.results.value as FailedResult).recoveryReason)
        assertTrue(File(link.context.cacheDir, "ota").listFiles()!!.isEmpty())
        assertTrue(device.received(209).isEmpty() && device.received(210).isEmpty())
    }

    @Test
    fun startWithoutLinkIsRefusedAndTheDownloadDropped() {
        assertEquals(409 to "蓝牙未连接", otaStart())
        assertTrue(File(link.context.cacheDir, "ota").listFiles()!!.isEmpty())
    }

    @Test
    fun urlThatIsNotHttpIsRefused() {
        assertEquals(400 to "升级包地址无效", otaStart("file:///data/fw.bin"))
        assertEquals(OtaFailureReason.DownloadPackage, (link.ota.results.value as FailedResult).recoveryReason)
    }

    /** The page's ble.otaCheck names the device; the app has no package of its own to offer, and says so. */
    @Test
    fun otaCheckAnswersUnavailableWithItsReason() {
        assertEquals(400, link.call("otaCheck", "{}").code)
        val checked = link.call("otaCheck", """{"deviceName":"${device.name}","currentVersion":"1.0.0"}""")
        assertEquals(0, checked.code)
        val reason = "暂未提供可用升级包"
        assertEquals(mapOf("status" to "unavailable", "message" to reason), checked.data!!.jsonObject.mapValues { it.value.jsonPrimitive.content })
        assertEquals(reason, (link.ota.results.value as FailedResult).reason)
    }

    @Test
    fun otaLogWritesTheUpgradeLogMaskedAndRotatesIt() {
        val log = File(link.context.getExternalFilesDir("logs") ?: link.context.filesDir, "ota-upgrade.log")
        assertEquals(400, link.pageCall("otaLog", """{"event":" "}""")["code"]!!.jsonPrimitive.int)
        // A full log (5 MB) moves to .1 before the next line.
        log.parentFile!!.mkdirs()
        log.writeText("x".repeat(5 * 1024 * 1024))
        val details = """{"url":"https://cdn.example/fw.bin?token=abc&x=1"}"""
        assertEquals(0, link.pageCall("otaLog", """{"event":"page.download","details":$details}""")["code"]!!.jsonPrimitive.int)
        assertEquals(5L * 1024 * 1024, File(log.path + ".1").length())
        val line = log.readLines().single()
        assertTrue(line, line.endsWith(""" | OTA升级 | page.download | {"url":"https://cdn.example/fw.bin?token=***&x=1"}"""))
    }
}
