/*
 * Exercises RideBleForegroundService under Robolectric against a simulated sensor device, with
 * LinkObjects holding the client, its device store and the page side of the bridge. Each test
 * links through connectThroughService, which starts the service with a CONNECT intent and returns
 * only once the client reports CONNECTED. The tests check the heartbeat answer, a stop that leaves
 * the link up, a CONNECT with no address, the saved device being found by a new component, and
 * what reconnect attempts do after the device drops the link.
 */
package com.valvivio.novuto.core.ble.service

import com.valvivio.novuto.core.ble.hangUp
import com.valvivio.novuto.core.ble.newSensorDevice
import android.app.Service
import android.content.Intent
import app.login.SingletonComponentImpl
import app.ride3.ConnectionState
import app.ride3.ReconnectAttempt
import app.ride3.ReconnectFailed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.serialization.json.jsonPrimitive
import com.valvivio.novuto.core.ble.LinkObjects
import dagger.hilt.android.internal.modules.ApplicationContextModule
import kotlinx.coroutines.flow.count
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** Job 17: the BLE link through the foreground service, its heartbeat, the saved device and reconnects. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class RideBleForegroundServiceTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own link and a device that
     * is started as this field is set.
     */
    private val link = LinkObjects()
    private val device = newSensorDevice().start()

    @After
    fun tearDown() {
        // This runs after every test, whether it passed or failed, so no link or device carries
        // over into the next test.
        link.client.hangUp()
        device.stop()
    }

    private fun connectThroughService(): RideBleForegroundService {
        val intent = Intent(RideBleForegroundService.ACTION_CONNECT)
            .putExtra(RideBleForegroundService.EXTRA_DEVICE_ADDRESS, device.address)
            .putExtra(RideBleForegroundService.EXTRA_DEVICE_NAME, device.name)
        lateinit var service: RideBleForegroundService
        // The service is built and started on the main thread, and the test thread waits for
        // CONNECTED only after this block returns.
        getInstrumentation().runOnMainSync {
            val controller = Robolectric.buildService(RideBleForegroundService::class.java, intent).create()
            service = controller.get()
            // The flags are 0 and the start id is 1; the stop in the first test uses start id 2.
            controller.startCommand(0, 1)
        }
        link.awaitState(ConnectionState.CONNECTED)
        return service
    }

    @Test
    fun connectActionLinksHeartbeatRunsAndStopLeavesTheLink() {
        val service = connectThroughService()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The device's heartbeat is answered with the phone clock and its state is published.
        assertNotNull(device.awaitFrames(0xA1, 1))
        // This waits up to 5 s for the device's battery percent to appear on the client's flow.
        runBlocking { withTimeout(5_000) { link.client.batteryPercentFlow.first { it == device.batteryPercent } } }
        // Both values are whole seconds, and a difference of up to 5 s is accepted.
        assertTrue(Math.abs(device.appTimeSeconds!! - System.currentTimeMillis() / 1000) <= 5)

        service.onStartCommand(Intent(RideBleForegroundService.ACTION_STOP), 0, 2)
        runBlocking { withTimeout(5_000) { while (!shadowOf(service).isStoppedBySelf) Thread.sleep(20) } }
        // Stopping the service ends only the service; the client's link stays CONNECTED.
        assertEquals(ConnectionState.CONNECTED, link.client.connectionStateFlow.value)
    }

    /** A CONNECT without a device address keeps the notification and asks to be restarted, but links and saves nothing. */
    @Test
    fun connectWithoutAnAddressStaysInTheForegroundAndLinksNothing() {
        val intent = Intent(RideBleForegroundService.ACTION_CONNECT).putExtra(RideBleForegroundService.EXTRA_DEVICE_NAME, device.name)
        lateinit var service: RideBleForegroundService
        // The value is set inside runOnMainSync and read after it returns.
        var sticky = 0
        getInstrumentation().runOnMainSync {
            service = Robolectric.buildService(RideBleForegroundService::class.java, intent).create().get()
            sticky = service.onStartCommand(intent, 0, 1)
        }
        assertEquals(Service.START_STICKY, sticky)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // This gives a wrongly started connect half a second to save or link something before the
        // checks run.
        Thread.sleep(500)
        assertEquals(null, link.deviceStore.loadDevice())
        assertFalse(device.connected)
    }

    @Test
    fun savedDeviceIsFoundAgainAfterRestart() {
        connectThroughService()
        // Code 0 is the bridge's success result.
        assertEquals(0, link.call("disconnect").code)
        // A new process: a new component over the same ride_ble store, the page asks for the saved device.
        val again = LinkObjects(component = SingletonComponentImpl(ApplicationContextModule(link.context)))
        val saved = again.call("getSavedDevices")
        assertTrue(saved.data.toString(), saved.data.toString().contains(device.address))
        val connected = again.call("connect", """{"address":"${device.address}","userInitiated":true}""")
        assertEquals(connected.toString(), 0, connected.code)
        assertTrue(connected.data.toString().contains(device.name))
        again.client.hangUp()
    }

    @Test
    fun aLinkThatStaysLostIsGivenUpAfterThreeAttempts() {
        connectThroughService()
        // UNDISPATCHED starts collecting on this thread at once, so no attempt sent after the drop
        // is missed.
        val attempts = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) {
            // takeWhile ends the flow at the first ReconnectFailed, and only ReconnectAttempt
            // messages before it are counted.
            link.client.messages.takeWhile { it !is ReconnectFailed }.count { it is ReconnectAttempt }
        }
        link.openPage()
        // With the device out of range, every attempt fails until the client gives up.
        device.inRange = false
        device.dropLink()
        assertEquals(3, runBlocking { withTimeout(60_000) { attempts.await() } })
        link.awaitState(ConnectionState.DISCONNECTED, 5_000)
        // The page is told, and its reconnecting state does not stay.
        runBlocking {
            withTimeout(5_000) {
                // This polls every 20 ms until the page's latest connectionStateChanged event says
                // disconnected.
                while (link.pageEvents("ble.connectionStateChanged").lastOrNull()?.get("state")?.jsonPrimitive?.content != "disconnected") delay(20)
            }
        }
        // A drop that the state collector mapped while the attempts ended does not bring it back.
        Thread.sleep(1_000)
        assertEquals(ConnectionState.DISCONNECTED, link.client.connectionStateFlow.value)
    }

    @Test
    fun lostLinkReconnectsUnlessTheUserDisconnected() {
        connectThroughService()
        // The connect session sees the drop and the client's reconnect job brings the link back.
        val attempt = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) {
            // The first ReconnectAttempt completes the collection.
            link.client.messages.first { it is ReconnectAttempt }
        }
        link.openPage()
        device.dropLink()
        runBlocking { withTimeout(15_000) { attempt.await() } }
        link.awaitState(ConnectionState.CONNECTED, 30_000)
        // The page hears it as ble.connectionStateChanged events.
        runBlocking {
            withTimeout(15_000) {
                // The loop ends only when the last state is connected and a reconnecting state
                // came before it.
                while (link.pageEvents("ble.connectionStateChanged").map { it["state"]!!.jsonPrimitive.content }.let { it.lastOrNull() != "connected" || "reconnecting" !in it }) delay(20)
            }
        }

        link.call("disconnect")
        // The user's disconnect turns the client's auto-reconnect off.
        assertFalse(link.client.autoReconnecting)
        // The page's automatic connect is refused too; only the user's own connect goes through.
        assertEquals(409, link.call("connect", """{"address":"${device.address}"}""").code)
        assertTrue(link.call("getConnectionAvailability").data.toString().contains("\"autoConnectBlocked\":true"))
        assertEquals(ConnectionState.DISCONNECTED, link.client.connectionStateFlow.value)
    }
}
