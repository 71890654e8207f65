package app.ride3

import com.valvivio.novuto.core.ble.hangUp
import com.valvivio.novuto.core.ble.newSensorDevice
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.valvivio.novuto.ble.BlePermissionActivity
import com.valvivio.novuto.core.bridge.BridgeResult
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import android.bluetooth.le.ScanCallback
import android.content.Intent
import com.valvivio.novuto.core.ble.LinkObjects
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.platform.app.InstrumentationRegistry
import app.ride2.CalibrationController
import app.ride2.DismissDirection
import app.ride2.HeartbeatLifecycleObserver
import app.ride2.RideHeartbeat
import app.login.SwitchingProvider
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import app.ble.calibration.findDeviceByAddress
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowLog
import scooter.link.RideData
import java.util.concurrent.CopyOnWriteArrayList

/** The ride data stream the ride session listens to (sensorEventsFlow), started by the page's ble.sendFlow. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class BleHeartbeatManagerTest {
    private val link = LinkObjects()
    private val device = newSensorDevice().start()

    @After
    fun tearDown() {
        link.client.hangUp()
        device.stop()
    }

    @Test
    fun liveRideDataReachesSensorEvents() {
        val bridge = link.bridge
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        device.rideOrder = 6
        device.rideDataIntervalMs = 100
        val data = runBlocking {
            withTimeout(10_000) {
                val first = async(start = CoroutineStart.UNDISPATCHED) { link.client.sensorEventsFlow.filterIsInstance<RideData>().first() }
                assertEquals(0, bridge.handle("sendFlow", """{"command":"start","rideOrder":6}""").let { (it as com.valvivio.novuto.core.bridge.BridgeResult).code })
                first.await()
            }
        }
        assertEquals(6, data.rideOrder)
        assertEquals(1, device.rideStatus)
    }

    /** A device left in installation calibration while no calibration page is open is told to stop it (CalibrationController). */
    @Test
    fun aCalibrationNoPageRunsIsStopped() {
        link.component.deviceCalibrationReaderProvider.get()
        device.installationFlag = 1
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        runBlocking { withTimeout(10_000) { while (device.installationFlag != 0) delay(50) } }
    }

    /** The page's [action] with the nearby-devices permission denied by the rider on the screen it opens: the page's answer. */
    private fun deniedOnThePermissionScreen(action: String, params: String): BridgeResult {
        shadowOf(link.context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val call = CoroutineScope(Dispatchers.IO).async { link.call(action, params) }
        val started = runBlocking {
            withTimeout(5_000) {
                var intent = shadowOf(link.context).nextStartedActivity
                while (intent == null) { delay(10); intent = shadowOf(link.context).nextStartedActivity }
                intent
            }
        }
        assertEquals(BlePermissionActivity::class.java.name, started.component?.className)
        // The rider denies Bluetooth (location stays granted); the screen closes with the denial.
        shadowOf(link.context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true)
        val screen = InstrumentationRegistry.getInstrumentation().let { instrumentation ->
            lateinit var controller: ActivityController<BlePermissionActivity>
            instrumentation.runOnMainSync {
                controller = Robolectric.buildActivity(BlePermissionActivity::class.java, started).setup()
                val asked = shadowOf(controller.get()).lastRequestedPermission
                controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    IntArray(asked.requestedPermissions.size) { if (asked.requestedPermissions[it].startsWith("android.permission.BLUETOOTH")) PERMISSION_DENIED else PERMISSION_GRANTED })
            }
            controller
        }
        val result = runBlocking { withTimeout(5_000) { call.await() } }
        InstrumentationRegistry.getInstrumentation().runOnMainSync { screen.destroy() }
        return result
    }

    /** The page's connect with the nearby-devices permission denied on the screen it opens: 403, and the device is never linked. */
    @Test
    fun aConnectWhosePermissionIsDeniedAnswers403AndLinksNothing() {
        val result = deniedOnThePermissionScreen("connect", """{"address":"${device.address}","name":"${device.name}"}""")
        assertEquals(403 to "Bluetooth permission is required", result.code to result.message)
        assertFalse(device.connected)
        assertEquals(ConnectionState.DISCONNECTED, link.client.connectionStateFlow.value)
    }

    /** The page's scan of nearby devices with the permission denied on the screen it opens: 403 with the reason, and no device listed. */
    @Test
    fun aScanWhosePermissionIsDeniedAnswers403() {
        val result = deniedOnThePermissionScreen("scanNearbyDevices", """{"name":"SQB101_","timeoutMs":3000}""")
        assertEquals(403 to "未授予附近设备权限，无法扫描蓝牙设备", result.code to result.message)
        assertEquals(null, result.data)
    }

    /** A flow command the device has no mode for is refused with 400 and never reaches it; the page's next, known one does. */
    @Test
    fun anUnknownFlowCommandIsRefusedAndNotSent() {
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        assertEquals(400 to "unsupported flow command", link.call("sendFlow", """{"command":"stop","rideOrder":6}""").let { it.code to it.message })
        assertEquals(0, link.call("sendFlow", """{"command":"pause","rideOrder":6}""").code)
        runBlocking { withTimeout(10_000) { while (device.received(0xB2).isEmpty()) delay(50) } }
        assertEquals(listOf(3), device.received(0xB2).map { it.payload[0].toInt() })
    }

    private fun adapter(on: Boolean) {
        shadowOf(link.adapter).setEnabled(on)
        // As the system sends it: the turning state, then the final one.
        val states = if (on) listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON)
        else listOf(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF)
        for (i in 1..2) link.context.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, states[i - 1]).putExtra(BluetoothAdapter.EXTRA_STATE, states[i]),
        )
    }

    @Test
    fun bluetoothOffRefusesConnectAndBackOnReconnectsTheSavedDevice() {
        val bridge = link.bridge
        val connect = """{"address":"${device.address}","name":"${device.name}"}"""
        assertEquals(0, link.call("connect", connect).code)
        adapter(on = false)
        device.dropLink()
        // The link is down; the reconnect job waits for Bluetooth (RECONNECTING).
        runBlocking { withTimeout(15_000) { link.client.connectionStateFlow.first { it != ConnectionState.CONNECTED } } }
        runBlocking { withTimeout(5_000) { while (link.client.isBluetoothEnabled()) delay(20) } }
        assertEquals("Bluetooth is disabled", link.call("connect", connect).message)

        adapter(on = true)
        link.awaitState(ConnectionState.CONNECTED, 30_000)
    }

    /** Bluetooth turned off while a reconnect attempt runs: that attempt does not count, and once it is back on the bike's sheet shows attempt 1/3 again. */
    @Test
    fun anAttemptCutByBluetoothOffIsNotCounted() {
        linkedWatchingAttempts { attempts ->
            // The bike goes out of reach; the first attempt runs, and Bluetooth is turned off under it.
            device.inRange = false
            runBlocking { withTimeout(15_000) { while (attempts.isEmpty()) delay(20) } }
            adapter(on = false)
            // That attempt fails, and the reconnect waits for Bluetooth.
            awaitReconnectPaused()
            device.inRange = true
            adapter(on = true)
            link.awaitState(ConnectionState.CONNECTED, 30_000)
            assertEquals(listOf(1, 1), attempts.toList())
        }
    }

    /**
     * The link drops with Bluetooth off: a connect asked for then (the dashboard badge's, the scan list's) is refused
     * with "Bluetooth is disabled", not taken as the link being made, and leaves the reconnect waiting for Bluetooth,
     * which brings the bike back on attempt 1.
     */
    @Test
    fun aConnectWithBluetoothOffIsRefusedAndLeavesTheWaitingReconnect() {
        linkedWatchingAttempts { attempts ->
            adapter(on = false)
            device.dropLink()
            awaitReconnectPaused()
            val refused = runBlocking { withTimeout(10_000) { runCatching { link.client.connectDevice(RideDevice(device.address, device.name)) } } }
            assertEquals("Bluetooth is disabled", refused.exceptionOrNull()?.message)
            assertTrue(link.client.reconnectJob?.isActive == true)
            assertEquals(ConnectionState.RECONNECTING, link.client.connectionStateFlow.value)

            adapter(on = true)
            link.awaitState(ConnectionState.CONNECTED, 30_000)
            assertEquals(listOf(1), attempts.toList())
        }
    }

    /** The bike linked through the page, [block] runs with the reconnect attempts the client reports meanwhile. */
    private fun linkedWatchingAttempts(block: (List<Int>) -> Unit) {
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        val attempts = CopyOnWriteArrayList<Int>()
        val watch = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            link.client.messages.collect { if (it is ReconnectAttempt) attempts += it.attempt }
        }
        try {
            block(attempts)
        } finally {
            watch.cancel()
        }
    }

    /** Waits until the reconnect waits for Bluetooth. */
    private fun awaitReconnectPaused() = runBlocking {
        withTimeout(30_000) {
            while (ShadowLog.getLogsForTag("RideBleHeartbeat").none { it.msg == "reconnect paused until bluetooth is enabled" }) delay(20)
        }
    }

    /**
     * Signed in from an earlier run, the app comes to the foreground: NovutoApplication's observer links the saved device.
     * [block] runs signed in; the sign-out after it unlinks the device.
     */
    private fun <T> signedInInTheForeground(block: () -> T): T {
        val store = link.component.authDataStoreProvider.get() as AuthDataStore
        runBlocking { store.saveSession(AuthSessionDto(accessToken = "a1", refreshToken = "r1", expiresIn = 3600, userId = 7), "13800000000") }
        try {
            val heartbeat = link.component.deviceSessionBinderProvider.get() as RideHeartbeat
            runBlocking { withTimeout(10_000) { while (!heartbeat.heartbeatEnabled) delay(20) } }
            (link.component.deviceSessionObserverProvider.get() as HeartbeatLifecycleObserver).onStart(ProcessLifecycleOwner.get())
            link.awaitState(ConnectionState.CONNECTED, 30_000)
            // The reconnect that linked it has ended, as it has long before a rider's bike drops out again.
            runBlocking { withTimeout(10_000) { while (link.client.autoReconnecting || link.client.reconnectJob?.isActive == true) delay(20) } }
            return block()
        } finally {
            runBlocking { store.clear() }
        }
    }

    /**
     * Job 4: a start with an expired session keeps the saved device while the session may still be
     * renewed; once it is removed (its refresh failed), the device goes, as at a sign-out.
     */
    @Test
    fun anExpiredSessionRemovedAtTheStartLetsTheSavedDeviceGo() {
        // The signed-in process has ended, and its heartbeat with it; at the next start its session has expired.
        val store = link.endSignedInWithTheSessionExpired(device)
        // The heartbeat as the app's start builds it over that session.
        val heartbeat = SwitchingProvider<RideHeartbeat>(link.component, 82).get()
        try {
            Thread.sleep(500)
            assertEquals(device.address, link.deviceStore.loadDevice()?.address)
            runBlocking { store.clear() }
            runBlocking { withTimeout(10_000) { while (link.deviceStore.loadDevice() != null) delay(20) } }
        } finally {
            heartbeat.heartbeatJob?.cancel()
        }
    }

    /** Drops [sensor]'s link and waits for the client's reconnect to bring a link back. */
    private fun dropAndAwaitReconnect(sensor: stubs.device.SensorDevice) {
        val attempt = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { link.client.messages.first { it is ReconnectAttempt } }
        sensor.dropLink()
        runBlocking { withTimeout(15_000) { attempt.await() } }
        link.awaitState(ConnectionState.CONNECTED, 30_000)
    }

    /** The saved device linked on returning to the app comes back after a drop too. */
    @Test
    fun theSavedDeviceLinkedOnReturningToTheAppComesBackAfterADrop() {
        link.deviceStore.saveDevice(RideDevice(device.address, device.name))
        signedInInTheForeground { dropAndAwaitReconnect(device) }
    }

    /** A connect to another device that failed still makes it the one a later drop brings back. */
    @Test
    fun afterAFailedConnectToAnotherDeviceADropBringsThatDeviceBack() {
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        // Another bike, with a name of its own, out of range at first.
        val other = stubs.device.SensorDevice(newSensorDevice().address, "SQB101_6A1002").apply { inRange = false }.start()
        try {
            assertEquals(500, link.call("connect", """{"address":"${other.address}","name":"${other.name}","timeoutMs":3000}""").code)
            other.inRange = true
            signedInInTheForeground {
                dropAndAwaitReconnect(other)
                runBlocking { withTimeout(10_000) { while (!other.connected) delay(50) } }
                assertFalse(device.connected)
            }
        } finally {
            other.stop()
        }
    }

    /** A connect given up on (the dashboard closed while it ran) still lets the bike come back: linked in the foreground, and again after a drop. */
    @Test
    fun aConnectGivenUpLeavesTheAutoReconnectOn() {
        device.inRange = false
        val connect = CoroutineScope(Dispatchers.IO).launch { link.client.connectDevice(RideDevice(device.address, device.name)) }
        Thread.sleep(500)
        runBlocking { connect.cancelAndJoin() }
        device.inRange = true
        signedInInTheForeground { dropAndAwaitReconnect(device) }
    }

    /**
     * The page's calibration actions: the status comes from the device's heartbeat; the page confirms the
     * installation, and clears the Flash and the flags.
     */
    @Test
    fun calibrationStatusFollowsTheDeviceAndClearingResetsItsFlags() {
        device.installationFlag = 1
        device.postureFlag = 2
        device.charging = 1
        device.batteryDecivolts = 365
        device.ambientLightLux = 70_000
        device.signalStrength = 55
        // The installation page is open, as CalibratingActivity sets it; with none open the device would be told to stop.
        (link.component.deviceCalibrationReaderProvider.get() as CalibrationController).setActivePage(DismissDirection.INSTALLATION)
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        fun status() = link.call("getCalibrationStatus").data!!.jsonObject
        // The rider confirms once the coordinator has run the page's calibration (0xB2 install).
        runBlocking { withTimeout(10_000) { while (device.received(0xB2).none { it.payload[0].toInt() == 0 }) delay(50) } }
        assertEquals(0, link.call("confirmInstallation").code)
        runBlocking { withTimeout(10_000) { while (status()["installationFlag"].toString() != "2") delay(50) } }
        assertEquals(listOf("2", "true", "80"), listOf("postureFlag", "installationCalibrated", "batteryPercent").map { status()[it].toString() })
        // The heartbeat's other fields reach the page too.
        assertEquals(listOf("1", "36.5", "70000", "55"),
            listOf("chargingStatus", "batteryVoltageVolts", "ambientLightLux", "signalStrength").map { status()[it].toString() })
        // Calibration commands are the native coordinator's, not the page's.
        assertEquals(403, link.call("sendFlow", """{"command":"install"}""").code)

        // Clearing the Flash leaves the calibration as it was; clearing the flags resets it.
        device.flashRecords += stubs.device.FlashRecord(rideOrder = 3, timestampSeconds = 1_760_000_000L)
        assertEquals(0, link.call("clearDeviceFlash").code)
        runBlocking { withTimeout(10_000) { while (device.flashRecords.isNotEmpty()) delay(50) } }
        assertTrue(device.received(0xB9).isEmpty())
        assertEquals(0, link.call("clearCalibrationFlags").code)
        runBlocking { withTimeout(10_000) { while (status()["installationCalibrated"].toString() != "false") delay(50) } }
    }

    /** A heartbeat with a battery above 100 % and an unknown ride status shows the page neither value. */
    @Test
    fun outOfRangeHeartbeatValuesReachThePageAsNull() {
        device.batteryPercent = 150
        device.rideStatus = 7
        assertEquals(0, link.call("connect", """{"address":"${device.address}","name":"${device.name}"}""").code)
        fun status() = link.call("getCalibrationStatus").data!!.jsonObject
        runBlocking { withTimeout(10_000) { while (status()["signalStrength"].toString() != "90") delay(50) } }
        assertEquals(listOf("null", "null"), listOf("batteryPercent", "rideStatus").map { status()[it].toString() })
    }

    /** The page's scan lists the advertising devices whose name starts as asked, until its timeout. */
    @Test
    fun pageScanListsTheAdvertisingDevice() {
        val found = link.call("scanNearbyDevices", """{"name":"SQB101_","timeoutMs":3000}""")
        assertEquals(0, found.code)
        assertTrue(found.data.toString().contains(device.address))
        assertEquals("""{"devices":[]}""", link.call("scanNearbyDevices", """{"name":"TS_","timeoutMs":1000}""").data.toString())
    }

    /** A scan the system refuses (onScanFailed) ends that scan alone: nothing reaches the uncaught handler and the next scan finds the device. */
    @Test
    fun aRefusedScanLeavesTheNextScanWorking() {
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            fun scans() = Shadow.extract<ShadowBluetoothLeScanner>(link.scanner.adapter.bluetoothLeScanner).scanCallbacks
            val refused = CoroutineScope(Dispatchers.IO).async { link.call("scanNearbyDevices", """{"name":"TS_","timeoutMs":2000}""") }
            runBlocking { withTimeout(5_000) { while (scans().isEmpty()) delay(20) } }
            InstrumentationRegistry.getInstrumentation().runOnMainSync {
                scans().forEach { it.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) }
            }
            runBlocking { refused.await() }
            assertTrue(link.call("scanNearbyDevices", """{"name":"SQB101_","timeoutMs":3000}""").data.toString().contains(device.address))
            assertEquals(emptyList<Throwable>(), uncaught.toList())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    /** The bridge's lookup by address finds the device advertising that address. */
    @Test
    fun aDeviceIsFoundByItsAddress() {
        val found = runBlocking { withTimeout(10_000) { link.bridge.findDeviceByAddress(device.address) } } as RideDevice
        assertEquals(device.address, found.address)
    }
}
