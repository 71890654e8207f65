package app.ride2

import com.valvivio.novuto.core.ble.newSensorDevice
import com.valvivio.novuto.core.ble.LinkObjects
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.core.data.telemetry.RideSessionEntity
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.robolectric.Robolectric
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stubs.backend.BackendStub
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/** Job 23: while the device is connected and no ride runs, its pending ride orders reach the backend. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class PendingOrdersSyncTest {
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
    fun tearDown() = device.stop()

    @Test
    fun ordersOfADeviceThatConnectsAfterTheShellStartedReachTheBackend() {
        device.pendingOrders += listOf(7, 9)
        assertEquals(listOf(7, 9), connectAndAwaitOrders(listOf(7, 9)))
    }

    @Test
    fun noOrdersAreAskedForDuringARide() {
        device.pendingOrders += 7
        val dao = link.component.telemetryDaoProvider.get() as TelemetryDao
        runBlocking { dao.saveSession(RideSessionEntity(7, "tele-7", 1, device.name, "active", "key-7", 1_000)) }
        getInstrumentation().runOnMainSync { Robolectric.buildActivity(MainActivity::class.java).setup() }
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        // Without a ride the query goes out at once; during one the cycle is skipped (ActiveSessionCheck).
        Thread.sleep(2_000)
        assertTrue(device.received(0xB6).isEmpty())
    }

    /** A sync that the server answers with an error is dropped: the orders go out again at the next connect. */
    @Test
    fun ordersTheServerRefusedAreSentAgainAtTheNextConnect() {
        device.pendingOrders += listOf(7, 9)
        device.heartbeatIntervalMs = 600_000
        // For a while the backend's port answers every request with 503.
        val port = URI(backend.baseUrl()).port
        backend.stop()
        val refused = CopyOnWriteArrayList<String>()
        val down = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { ex -> refused += ex.requestURI.path; ex.sendResponseHeaders(503, -1); ex.close() }
            start()
        }
        getInstrumentation().runOnMainSync { Robolectric.buildActivity(MainActivity::class.java).setup() }
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        val sync = "/app/api/ride/device/pending-orders"
        // As in connectAndAwaitOrders, an answer lost among the connect's others is asked for again on the next link.
        for (attempt in 1..3) {
            if (runBlocking { withTimeoutOrNull(12_000) { while (sync !in refused) delay(50) } } != null) break
            device.dropLink()
        }
        assertTrue(sync in refused)
        down.stop(0)
        backend.start(port)
        for (attempt in 1..3) {
            device.dropLink()
            if (runBlocking { withTimeoutOrNull(12_000) { while (backend.rides.pendingOrders(device.name) != listOf(7, 9)) delay(50) } } != null) break
        }
        assertEquals(listOf(7, 9), backend.rides.pendingOrders(device.name))
    }

    @Test
    fun aDeviceWithNoOrdersSendsAnEmptyList() {
        assertEquals(emptyList<Int>(), connectAndAwaitOrders(emptyList()))
    }

    /** A ride that is over but not yet synced is no ride under way: the orders still go out. */
    @Test
    fun aFinishedRideAwaitingItsSyncDoesNotHoldBackTheOrders() {
        device.pendingOrders += 11
        val dao = link.component.telemetryDaoProvider.get() as TelemetryDao
        runBlocking { dao.saveSession(RideSessionEntity(7, "tele-7", 1, device.name, "finished_pending_sync", "key-7", 1_000)) }
        assertEquals(listOf(11), connectAndAwaitOrders(listOf(11)))
    }

    /** The shell starts the order sync (MainActivity.onCreate), then the device connects; returns the orders the backend holds once they are [expected]. */
    private fun connectAndAwaitOrders(expected: List<Int>): List<Int>? {
        // No heartbeat beside the orders reply: the transport keeps only one unread frame (RideBleManager.frameReceiver).
        device.heartbeatIntervalMs = 600_000
        getInstrumentation().runOnMainSync { Robolectric.buildActivity(MainActivity::class.java).setup() }
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        // The device's answer can be lost among the other answers of a connect; the app asks again each
        // time the link comes back. The backend outlives each test, so this waits for these orders.
        for (attempt in 1..3) {
            if (runBlocking { withTimeoutOrNull(12_000) { while (backend.rides.pendingOrders(device.name) != expected) delay(50) } } != null) break
            device.dropLink()
        }
        return backend.rides.pendingOrders(device.name)
    }
}
