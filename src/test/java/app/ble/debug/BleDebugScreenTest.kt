package app.ble.debug

import android.Manifest
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import app.bridge3.AppBridgeHandler
import app.navigation2.NavActionLambda
import app.ride3.ConnectionState
import com.valvivio.novuto.AccountTestBase
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.core.ble.LinkObjects
import com.valvivio.novuto.core.ble.service.RideBleForegroundService
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.device.SensorDevice

/** Job 24: the shell's ble_debug page scans, lists the device, connects through the service and stops it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class BleDebugScreenTest {
    private val link = LinkObjects()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>().also { AccountTestBase.ignoreEarlierAppsExceptions() }
    private val device = SensorDevice().start()

    @After
    fun tearDown() = device.stop()

    /** Opens ble_debug. */
    private fun open(): BleDebugViewModel {
        // The shell's nav graph, as its "nav" module reaches it (no page action names ble_debug).
        compose.waitUntil(10_000) { "nav" in link.context.bridge.handlers }
        val nav = link.context.bridge.handlers["nav"] as AppBridgeHandler
        val navController = (AppBridgeHandler::class.java.getDeclaredField("onRideRoute").apply { isAccessible = true }
            .get(nav) as NavActionLambda).navController
        compose.runOnUiThread { navController.navigate("ble_debug") }
        compose.waitForIdle()
        return ViewModelProvider(navController.currentBackStackEntry!!)[BleDebugViewModel::class.java]
    }

    /** Opens ble_debug and scans until the device is listed. */
    private fun openAndScan(): BleDebugViewModel = open().also {
        compose.onNodeWithText("Scan").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(device.address, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Taps the listed device and runs the CONNECT start the tap asks of the service. */
    private fun tapTheDevice() {
        shadowOf(link.context).clearStartedServices() // the Application's own start-up intents
        compose.onNodeWithText(device.address, substring = true).performClick()
        val started = shadowOf(link.context).nextStartedService
        assertEquals(RideBleForegroundService.ACTION_CONNECT, started.action)
        getInstrumentation().runOnMainSync {
            val service = Robolectric.buildService(RideBleForegroundService::class.java, started).create().get()
            service.onStartCommand(started, 0, 1)
        }
    }

    @Test
    fun scanListConnectAndStop() {
        val viewModel = openAndScan()
        tapTheDevice()
        compose.waitUntil(15_000) { viewModel.uiState.value.connectionState == ConnectionState.CONNECTED }
        compose.onNodeWithText("State: CONNECTED").assertExists()
        // The live log shows each received frame in hex (once the device answered the app's state
        // query on connecting).
        compose.waitUntil(15_000) { viewModel.uiState.value.logs.any { it.startsWith("RX A7") } }
        device.sendFrame(0x50, byteArrayOf(0xAB.toByte(), 0x0C))
        compose.waitUntil(5_000) { "RX 50 AB 0C" in viewModel.uiState.value.logs }

        compose.onNodeWithText("Stop").performClick()
        assertEquals(RideBleForegroundService::class.java.name, shadowOf(link.context).nextStoppedService.component?.className)
        assertTrue(viewModel.uiState.value.logs.contains("Stopping service"))
    }

    /** The listed device went out of reach before the tap: the connect gives up, and the log says why. */
    @Test
    fun aConnectThatFailsIsLoggedWithItsReason() {
        val viewModel = openAndScan()
        device.inRange = false
        tapTheDevice()
        // The client's connect gives up after 12 s.
        compose.waitUntil(30_000) { viewModel.uiState.value.logs.any { it.startsWith("Error: ") } }
        assertTrue(viewModel.uiState.value.logs.contains("Error: BLE connection failed address=${device.address}"))
        compose.waitUntil(5_000) { viewModel.uiState.value.connectionState == ConnectionState.DISCONNECTED }
        compose.onNodeWithText("State: DISCONNECTED").assertExists()
        assertFalse(device.connected)
    }

    /** Without both BLE permissions Scan asks for them, again after a partial grant, and does not scan. */
    @Test
    fun scanWithoutThePermissionsAsksForThem() {
        shadowOf(link.context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val viewModel = open()
        compose.onNodeWithText("Scan").performClick()
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), asked.requestedPermissions.toList())
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        }
        compose.onNodeWithText("Scan").performClick()
        assertNotSame(asked, shadowOf(compose.activity).lastRequestedPermission)
        assertFalse("Scan started" in viewModel.uiState.value.logs)
    }

    /** A device frame the app cannot decode is logged as a protocol error with its payload size. */
    @Test
    fun anUndecodableFrameIsLoggedAsAProtocolError() {
        val viewModel = openAndScan()
        tapTheDevice()
        compose.waitUntil(15_000) { viewModel.uiState.value.connectionState == ConnectionState.CONNECTED }
        device.sendFrame(0xA2, byteArrayOf(1, 2))
        compose.waitUntil(10_000) { "Protocol error: A2 payload=2" in viewModel.uiState.value.logs }
    }
}
