package app.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import app.login.SingletonComponentImpl
import app.net.NetworkConnectivityChecker
import app.ride2.RideSessionController
import app.ride6.FilteredLocationTracker
import com.valvivio.novuto.NovutoApplication
import com.valvivio.novuto.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendStub

/** Job 20: the posture guide video packs, fetched from the backend stand-in and unpacked. */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = BackendStub().start()
    private val packPath = "ride_posture_videos/RoadRace.zip"
    private val roadClips = (0x10..0x19).map { "${it.toString(16)}.mp4" } + "stop.mp4"

    @Before
    fun pointAtBackend() {
        System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        // The phone is online: its active network has internet.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty(BuildConfig.BACKEND_URL_PROPERTY)
    }

    /** A zip of STORED entries, so an entry's bytes appear as they are in the archive. */
    private fun zip(entries: List<Pair<String, ByteArray>>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in entries) {
                val entry = ZipEntry(name).apply {
                    method = ZipEntry.STORED
                    size = bytes.size.toLong()
                    crc = CRC32().apply { update(bytes) }.value
                }
                zip.putNextEntry(entry)
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** Starts the road pack on [manager] (the app's one manager, so a retry passes the same). */
    private fun download(manager: DownloadManager = DownloadManager(context, NetworkConnectivityChecker(context))): PackState {
        manager.startDownload(PostureVideoPack.ROAD)
        return runBlocking {
            withTimeout(20_000) {
                manager.states.first { it[PostureVideoPack.ROAD] == PackReady || it[PostureVideoPack.ROAD] == DownloadFailed }
            }[PostureVideoPack.ROAD]!!
        }
    }

    private fun clip(name: String) = File(context.filesDir, "ride_posture_videos/RoadRace/$name")

    @Test
    fun roadPackIsDownloadedUnpackedAndPlayable() {
        backend.putFile(packPath, zip(roadClips.map { it to it.toByteArray() }))

        assertEquals(PackReady, download())

        // The player's path for posture 16 is the pack's first clip; FF.mp4 is made from stop.mp4.
        assertEquals("10.mp4", File(context.filesDir, getPostureVideoPath(16, 0)!!).readText())
        assertEquals("stop.mp4", File(context.filesDir, getPostureVideoPath(255, 0)!!).readText())
        assertFalse(File(context.cacheDir, "RoadRace.zip").exists())
        // A later manager finds the pack on disk and asks the backend for nothing.
        val requests = backend.requests.size
        assertEquals(PackReady, DownloadManager(context, NetworkConnectivityChecker(context)).states.value[PostureVideoPack.ROAD])
        assertEquals(requests, backend.requests.size)
    }

    private val firstClip = ByteArray(64 * 1024) { 'A'.code.toByte() }
    private val resumableArchive = zip(listOf("10.mp4" to firstClip) + roadClips.drop(1).map { it to it.toByteArray() })

    /**
     * An earlier run stopped halfway through 10.mp4. Its bytes on disk differ from the server's
     * ('B' for 'A'), so the unpacked clip shows which bytes were kept.
     */
    private fun interruptedPart(): File {
        val dataStart = String(resumableArchive, Charsets.ISO_8859_1).indexOf("A".repeat(64))
        val cut = dataStart + firstClip.size / 2
        val part = resumableArchive.copyOf(cut)
        for (i in dataStart until cut) part[i] = 'B'.code.toByte()
        return File(context.cacheDir, "RoadRace.zip.part").apply { writeBytes(part) }
    }

    private fun assertFirstClipResumedFromThePart() {
        val clip = clip("10.mp4").readBytes()
        assertEquals(firstClip.size, clip.size)
        assertTrue(clip.take(firstClip.size / 2).all { it == 'B'.code.toByte() })
        assertTrue(clip.drop(firstClip.size / 2).all { it == 'A'.code.toByte() })
    }

    @Test
    fun interruptedDownloadResumesFromThePartFile() {
        backend.putFile(packPath, resumableArchive)
        interruptedPart()

        assertEquals(PackReady, download())
        assertFirstClipResumedFromThePart()
    }

    @Test
    fun aServerErrorKeepsThePartAndTheRetryResumesFromIt() {
        val manager = DownloadManager(context, NetworkConnectivityChecker(context))
        // The pack is not on the server yet: the resume request is answered 404.
        val part = interruptedPart()
        val kept = part.readBytes()

        assertEquals(DownloadFailed, download(manager))
        assertTrue(part.isFile && kept.contentEquals(part.readBytes()))
        assertFalse(File(context.cacheDir, "RoadRace.zip").exists())

        // Once the server has it, the retry asks only for the rest.
        backend.putFile(packPath, resumableArchive)
        assertEquals(PackReady, download(manager))
        assertFirstClipResumedFromThePart()
    }

    @Test
    fun anOfflinePhoneIsRefusedWithoutARequestAndKeepsThePart() {
        val manager = DownloadManager(context, NetworkConnectivityChecker(context))
        backend.putFile(packPath, resumableArchive)
        val part = interruptedPart()
        val kept = part.readBytes()
        // The active network has no internet: the download is refused before any request.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())

        assertEquals(DownloadFailed, download(manager))
        assertTrue(backend.requests.none { it.startsWith("GET") })
        assertTrue(kept.contentEquals(part.readBytes()))

        // Back online, the retry resumes from the kept part.
        pointAtBackend()
        assertEquals(PackReady, download(manager))
        assertFirstClipResumedFromThePart()
    }

    @Test
    fun aPackMissingClipsFailsAndTheRetryDownloadsItAgain() {
        val manager = DownloadManager(context, NetworkConnectivityChecker(context))
        // The server's pack lacks 19.mp4: nothing is installed and nothing of it is kept.
        backend.putFile(packPath, zip(roadClips.filter { it != "19.mp4" }.map { it to it.toByteArray() }))
        assertEquals(DownloadFailed, download(manager))
        assertFalse(clip("").exists())
        assertFalse(File(context.cacheDir, "RoadRace.zip").exists())

        // The server's pack is mended; the retry fetches it again and installs it.
        backend.putFile(packPath, zip(roadClips.map { it to it.toByteArray() }))
        assertEquals(PackReady, download(manager))
        assertEquals("19.mp4", clip("19.mp4").readText())
        assertEquals(2, backend.requests.count { it == "GET /app/$packPath" })
    }

    @Test
    fun archiveEntriesStayInThePackFolderAndAPackWithoutClipsFails() {
        val entries = roadClips.map { "videos/$it" to it.toByteArray() } +
            listOf("../../escape.mp4" to "x".toByteArray(), "notes.txt" to "n".toByteArray())
        backend.putFile(packPath, zip(entries))

        assertEquals(PackReady, download())
        assertEquals("10.mp4", clip("10.mp4").readText())
        assertTrue(clip("escape.mp4").isFile)
        assertFalse(File(context.filesDir, "escape.mp4").exists())
        assertFalse(File(context.filesDir.parentFile, "escape.mp4").exists())
        assertFalse(clip("notes.txt").exists())

        // A pack with no clips fails, and its zip is dropped so the next try downloads again.
        clip("").deleteRecursively()
        backend.putFile(packPath, zip(listOf("readme.txt" to "r".toByteArray())))
        assertEquals(DownloadFailed, download())
        assertFalse(File(context.cacheDir, "RoadRace.zip").exists())
    }

    @Test
    fun packButtonPausesARunningDownload() {
        // The server sends the first half of the pack, then stalls; once released, the link drops.
        val archive = zip(roadClips.map { it to ByteArray(32 * 1024) { 1 } })
        val release = java.util.concurrent.CountDownLatch(1)
        val stalling = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
        stalling.executor = java.util.concurrent.Executors.newCachedThreadPool()
        stalling.createContext("/") { ex ->
            ex.sendResponseHeaders(200, archive.size.toLong())
            ex.responseBody.write(archive, 0, archive.size / 2)
            ex.responseBody.flush()
            release.await()
            ex.close()
        }
        stalling.start()
        System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, "http://localhost:${stalling.address.port}/app/")
        try {
            val component = (context as NovutoApplication).generatedComponent() as SingletonComponentImpl
            val manager = DownloadManager(context, NetworkConnectivityChecker(context))
            val viewModel = RidingViewModel(
                component.rideSessionControllerProvider.get() as RideSessionController,
                component.locationTrackerProvider.get() as FilteredLocationTracker,
                manager,
            )
            // Before any device frame the scene's ride type is the snapshot's default, mountain. Its
            // pack is half down when the rider taps the pack button, and the stalled download ends
            // with the dropped link.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            val pack = viewModel.packOf(viewModel.postureSceneFlow.value.vehicleType)
            assertEquals(PostureVideoPack.MOUNTAIN, pack)
            manager.startDownload(pack)
            val half = archive.size / 2 * 100 / archive.size
            runBlocking { withTimeout(10_000) { manager.states.first { it[pack] == Downloading(half) } } }
            viewModel.onDownloadClick()
            release.countDown()
            runBlocking { withTimeout(10_000) { manager.job?.join() } }
            assertEquals(Paused(half), manager.states.value[pack])
            assertTrue(manager.paused.get())
        } finally {
            release.countDown()
            stalling.stop(0)
        }
    }
}
