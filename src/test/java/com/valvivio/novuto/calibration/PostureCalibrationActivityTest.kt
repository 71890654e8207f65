package com.valvivio.novuto.calibration

import com.valvivio.novuto.core.ble.hangUp
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import app.login.SingletonComponentImpl
import app.ride3.BleClient
import app.ride3.ConnectionState
import app.ride3.RideDevice
import com.valvivio.novuto.AccountTestBase
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore
import com.valvivio.novuto.core.data.calibration.PostureCalibrationRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import com.valvivio.novuto.core.ble.newSensorDevice

/** Job 20: the posture calibration from its screen, on the app's own BLE client, to the result stored in Room and synced. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class PostureCalibrationActivityTest : AccountTestBase() {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val device = newSensorDevice()
    private val component get() = app.generatedComponent() as SingletonComponentImpl

    @After
    fun stopDevice() {
        (component.bleClientProvider.get() as BleClient).hangUp()
        device.stop()
    }

    /** A signed-in rider ([phone]) whose bound device is connected through the app's one client. */
    private fun connectBoundDevice(phone: String): BleClient {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Bluetooth turned on after the app started: the system's broadcast tells the app's client.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        getInstrumentation().waitForIdleSync()
        device.start()
        val user = accounts.createUser(phone = phone, password = "pass1234")
        backend.rides.registerDevice(device.name, device.address, "SQB101").boundUserId = user.id
        val client = component.bleClientProvider.get() as BleClient
        runBlocking {
            authRepository.pwdLogin(phone, "pass1234", true)
            client.connectDevice(RideDevice(device.address, device.name))
            withTimeout(20_000) { client.connectionState.first { it == ConnectionState.CONNECTED } }
        }
        return client
    }

    @Test
    fun calibratedPostureIsStoredAndSynced() {
        val client = connectBoundDevice("13800000002")
        val screen = ActivityScenario.launch(PostureCalibrationActivity::class.java)
        // The screen starts the calibration on the device; the rider holds the posture once the app
        // has armed it (its recovery record is written right after), as a result before that is not
        // reported.
        val recovery = component.calibrationRecoveryStoreProvider.get() as CalibrationRecoveryStore
        compose.waitUntil(20_000) { client.postureFlag.value == 1 && recovery.current() != null }
        compose.onNodeWithText("请保持骑行姿势，正在校准").assertExists()
        device.completePostureCalibration()

        compose.waitUntil(20_000) { backend.rides.device(device.name)!!.calibFlag == 2 }
        val repository = component.postureCalibrationRepositoryProvider.get() as PostureCalibrationRepository
        compose.waitUntil(10_000) { runBlocking { repository.isCompleted(device.name) } }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("体态校准完成").fetchSemanticsNodes().isNotEmpty() }
        // A configuration change (rotation, dark mode) shows the finished calibration again; it is not restarted.
        screen.recreate()
        compose.waitForIdle()
        compose.onNodeWithText("体态校准完成").assertExists()
        screen.onActivity {
            assertTrue(it.calibrationViewModel.calibrationState.value.completed)
            assertEquals(Activity.RESULT_OK, shadowOf(it).resultCode)
        }
        screen.close()
    }

    @Test
    fun withNoDeviceConnectedTheGuideShowsWhy() {
        device.start()
        val screen = ActivityScenario.launch(PostureCalibrationActivity::class.java)
        // The device is in range but not connected: the calibration cannot start, and the posture
        // guide says why.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("蓝牙已断开").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("姿势指南", substring = true).assertExists()
        compose.onNodeWithText("开始校准").assertExists()
        screen.onActivity { assertEquals("蓝牙已断开", it.calibrationViewModel.calibrationState.value.error) }
        screen.close()
    }

    @Test
    fun aCalibrationTheDeviceDropsShowsTheTimeout() {
        val client = connectBoundDevice("13800000004")
        val screen = ActivityScenario.launch(PostureCalibrationActivity::class.java)
        val recovery = component.calibrationRecoveryStoreProvider.get() as CalibrationRecoveryStore
        compose.waitUntil(20_000) { client.postureFlag.value == 1 && recovery.current() != null }
        // The rider did not hold the posture: the device drops the running calibration and asks for
        // a new one (0xA8, posture).
        device.requestRecalibration(1)

        compose.waitUntil(10_000) { compose.onAllNodesWithText("体态校准超时，请重试").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("请保持骑行姿势，正在校准").assertCountEquals(0)
        screen.onActivity {
            assertTrue(it.calibrationViewModel.calibrationState.value.timedOut)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(it).resultCode)
        }
        screen.close()
    }

    @Test
    fun aPostureStartTheDeviceRefusesShowsWhyOnTheGuide() {
        val client = connectBoundDevice("13800000006")
        // The device answers the posture start (0xB2, action 1) with an error status and takes none of it.
        device.refusedFlowAction = 1
        val screen = ActivityScenario.launch(PostureCalibrationActivity::class.java)

        val refused = "BLE write failed status=128"
        compose.waitUntil(20_000) { compose.onAllNodesWithText(refused).fetchSemanticsNodes().isNotEmpty() }
        // The guide stays with the reason; nothing runs on the device, and no calibration is left to resume.
        compose.onNodeWithText("开始校准").assertExists()
        compose.onAllNodesWithText("请保持骑行姿势，正在校准").assertCountEquals(0)
        assertEquals(0, device.postureFlag)
        assertNull((component.calibrationRecoveryStoreProvider.get() as CalibrationRecoveryStore).current())
        assertEquals(ConnectionState.CONNECTED, client.connectionState.value)
        screen.onActivity { assertEquals(refused, it.calibrationViewModel.calibrationState.value.error) }
        screen.close()
    }

    @Test
    fun theServersBikeTypeGoesToTheDeviceWithThePostureStart() {
        val client = connectBoundDevice("13800000008")
        // The server knows the bike as a mountain bike (1); no flow config is stored on the phone yet.
        backend.rides.device(device.name)!!.bikeType = 1
        val screen = ActivityScenario.launch(PostureCalibrationActivity::class.java)
        val recovery = component.calibrationRecoveryStoreProvider.get() as CalibrationRecoveryStore
        compose.waitUntil(20_000) { client.postureFlag.value == 1 && recovery.current() != null }
        // The posture start (0xB2) carried the server's vehicle type.
        assertEquals(1, device.vehicleType)
        screen.close()
    }

    @Test
    fun aBikeTypeLookupThatFailsOfflineStillStartsTheCalibration() {
        val client = connectBoundDevice("13800000010")
        backend.rides.device(device.name)!!.bikeType = 1
        // The phone loses its connection: the server's bike type can't be asked for.
        goOffline()
        val screen = ActivityScenario.launch(PostureCalibrationActivity::class.java)
        val recovery = component.calibrationRecoveryStoreProvider.get() as CalibrationRecoveryStore
        compose.waitUntil(20_000) { client.postureFlag.value == 1 && recovery.current() != null }
        // The device calibrates all the same, as the default road bike (0); the rider is asked to hold still.
        compose.onNodeWithText("请保持骑行姿势，正在校准").assertExists()
        assertEquals(0, device.vehicleType)
        screen.close()
    }
}
