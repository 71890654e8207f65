package app.ble.debug

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import app.login.ViewModelComponentImpl
import app.ride3.ConnectionState
import com.valvivio.novuto.core.ble.LinkObjects
import com.valvivio.novuto.core.ble.service.RideBleForegroundService
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import com.valvivio.novuto.AccountTestBase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.device.SensorDevice

/** Job 24: the ble_debug page scans, lists the device, connects through the service and stops it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class BleDebugScreenTest {
    private val link = LinkObjects().apply {
        // The page's host: ComposeTestRule's empty activity (ui-test-manifest is not in the build).
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        shadowOf(context.packageManager).addIntentFilterForActivity(
            ComponentName(context, ComponentActivity::class.java),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    @get:Rule
    val compose = createComposeRule().also { AccountTestBase.ignoreEarlierAppsExceptions() }
    private val device = SensorDevice().start()

    @After
    fun tearDown() = device.stop()

    @Test
    fun scanListConnectAndStop() {
        // What hiltViewModel() gets: the view-model component's provider over the app's singletons.
        val viewModel = ViewModelComponentImpl(link.component, null, SavedStateHandle())
            .hiltViewModelMap[BleDebugViewModel::class.java]!!.get() as BleDebugViewModel
        compose.setContent { BleDebugScreen(onBack = {}, viewModel = viewModel) }
        compose.onNodeWithText("Scan").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(device.address, substring = true).fetchSemanticsNodes().isNotEmpty() }

        shadowOf(link.context).clearStartedServices() // the Application's own start-up intents
        compose.onNodeWithText(device.address, substring = true).performClick()
        val started = shadowOf(link.context).nextStartedService
        assertEquals(RideBleForegroundService.ACTION_CONNECT, started.action)
        getInstrumentation().runOnMainSync {
            val service = Robolectric.buildService(RideBleForegroundService::class.java, started).create().get()
            service.onStartCommand(started, 0, 1)
        }
        compose.waitUntil(15_000) { viewModel.uiState.value.connectionState == ConnectionState.CONNECTED }
        compose.onNodeWithText("State: CONNECTED").assertExists()
        // The live log shows each received frame in hex.
        device.sendFrame(0x50, byteArrayOf(0xAB.toByte(), 0x0C))
        compose.waitUntil(5_000) { "RX 50 AB 0C" in viewModel.uiState.value.logs }

        compose.onNodeWithText("Stop").performClick()
        assertEquals(RideBleForegroundService::class.java.name, shadowOf(link.context).nextStoppedService.component?.className)
        assertTrue(viewModel.uiState.value.logs.contains("Stopping service"))
    }
}
