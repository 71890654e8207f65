package com.valvivio.novuto.dashboard

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Matrix
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.test.core.app.ActivityScenario
import app.map.GeoPoint
import app.map.LatLngPoint
import app.navigation2.RidingDataLaunchCoroutine
import app.ride2.BleReconnectOverlayState
import app.ride2.RideSessionController
import app.ride.ui.ReferenceAction
import app.ride2.RideState2
import app.ride3.BleClient
import app.ride3.CalibrationMode
import app.ride3.ConnectionState
import app.ride3.DeviceStore
import app.ride3.RideDevice
import app.ride5.RideDashboardViewModel
import app.ride6.FilteredLocationTracker
import app.time.TimeProvider
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.DeviceTestBase
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 28 and 22: the riding dashboard, opened as the ride_dashboard route opens it, over a ride the
 * app's controller runs: it shows the live values, its buttons start, pause, resume and finish the
 * ride with the device stand-in, Bluetooth turned off raises its prompt, and the CLOSE intent (what
 * the ride screen sends once the ride is saved) finishes it. The app's clock and the location
 * filter's stamps are Robolectric's.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(instrumentedPackages = ["app.time", "location.filter"])
class RidingDataV2ActivityTest : DeviceTestBase() {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val controller get() = component.rideSessionControllerProvider.get() as RideSessionController
    private val client get() = component.bleClientProvider.get() as BleClient
    private val tracker get() = component.locationTrackerProvider.get() as FilteredLocationTracker

    /** Robolectric's clock stands still: moved [ms] past the real time, which the data layer's stamps take. */
    private fun advance(ms: Long) = SystemClock.setCurrentTimeMillis(
        maxOf((component.timeProviderProvider.get() as TimeProvider).nowMillis(), System.currentTimeMillis()) + ms,
    )

    /** GPS fixes [from] until [until] steps (~11 m each) north at 20 km/h, 2 s apart, as the ride screen hands them on. */
    private fun rideNorth(from: Int, until: Int) = runBlocking {
        for (north in from until until) {
            val point = GeoPoint(LatLngPoint(30.0 + north * 0.0001, 120.0), 5.5, 0f, 10.0, true, 5f)
            if (controller.onLocationSample(point, RideState2.ACTIVE).accepted) tracker.addSample(point)
            advance(2_000)
        }
    }

    /** The ride_dashboard route's effect, in the activity that hosts the routes, starts the screen. */
    private fun openDashboard(): ActivityScenario<RidingDataV2Activity> {
        lateinit var host: ComponentActivity
        instrumentation.runOnMainSync {
            host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            @Suppress("UNCHECKED_CAST")
            val launch = RidingDataLaunchCoroutine(host, NavHostController(host), null) as suspend CoroutineScope.() -> Unit
            runBlocking { launch() }
        }
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(RidingDataV2Activity::class.java.name, intent.component!!.className)
        return ActivityScenario.launch(intent)
    }

    /**
     * Signed in, the bound device out of reach and [ride] under way, the dashboard's badge is tapped:
     * the connect gives up (the main looper's clock is moved on meanwhile) and the search shows.
     */
    private fun badgeOpensTheSearch(phone: String, ride: () -> Unit): ActivityScenario<RidingDataV2Activity> {
        signIn(phone)
        device.inRange = false
        (component.deviceStoreProvider.get() as DeviceStore).saveDevice(RideDevice(device.address, device.name))
        ride()
        val screen = openDashboard()
        waitForText(app.getString(R.string.dash_badge_connect))
        compose.onNodeWithText(app.getString(R.string.dash_badge_connect)).performClick()
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.onAllNodesWithText(app.getString(R.string.dash_search_title)).fetchSemanticsNodes().isNotEmpty()
        }
        return screen
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The control bar's buttons have no text: the main one is 96 × 44 dp, the stop one 52 × 52 dp. */
    private fun tapControl(width: Float, height: Float) {
        val buttons = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val index = buttons.indexOfFirst { it.size.width == (width * density).toInt() && it.size.height == (height * density).toInt() }
        compose.onAllNodes(hasClickAction())[index].performClick()
    }

    private val density get() = app.resources.displayMetrics.density
    private fun tapToggle() = tapControl(96f, 44f)

    /** A swipe to the right over the dashboard goes back to navigation: the dashboard closes. */
    @Test
    fun aSwipeToTheRightReturnsToNavigation() {
        signIn("13800000005")
        val screen = openDashboard()
        compose.waitForIdle()
        screen.onActivity { activity ->
            val x = activity.window.decorView.width / 3f
            val y = activity.window.decorView.height / 2f
            activity.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0))
            activity.dispatchTouchEvent(MotionEvent.obtain(0L, 100L, MotionEvent.ACTION_UP, x + 120 * density, y, 0))
            assertTrue(activity.isFinishing)
            // The riding screen comes back from the left, following the swipe.
            val enter = AnimationUtils.loadAnimation(activity, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
            enter.initialize(1, 1, 1000, 1000)
            val start = Transformation().also { enter.getTransformation(0L, it) }
            assertEquals(-1000f, FloatArray(9).also { start.matrix.getValues(it) }[Matrix.MTRANS_X])
        }
        screen.close()
    }

    /** Over a running ride, the top bar's 导航 goes back to navigation; the ride's floating controls keep clear of it. */
    @Test
    fun theNavigationTabOverARunningRideReturnsToNavigation() {
        signIn("13800000006")
        runBlocking { controller.startRide(false, "free", null, false).getOrThrow() }
        val screen = openDashboard()
        waitForText("导航")
        compose.onNodeWithText("导航").performClick()
        screen.onActivity { assertTrue(it.isFinishing) }
        screen.close()
    }

    @Test
    fun showsTheLiveRideAndClosesOnClose() {
        signIn("13800000003")
        // A signed-in rider on a GPS ride north at 20 km/h, a fix every 2 s.
        advance(0)
        runBlocking {
            controller.startRide(false, "free", null, false).getOrThrow()
            tracker.start()
        }
        rideNorth(0, 3)
        assertTrue(controller.metricsProvider.value.speedKmh > 0.0)
        val riddenSecs = tracker.state.value.elapsedSecs

        val screen = openDashboard()
        // The screen stays on while the dashboard shows.
        screen.onActivity { assertTrue(it.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0) }
        // The speed shown is the tracker's, as the dashboard's collector picks it.
        waitForText(String.format("%.1f", tracker.state.value.speedKmh))
        assertTrue(RidingDataV2Activity.isInForeground)
        // Its riding time goes on from the ride's, not from the dashboard's opening (its own
        // ticker runs beside the tracker's, so it is held against the time ridden before it opened).
        assertTrue(riddenSecs > 0)
        screen.onActivity { assertTrue(it.ridingViewModel.value.rideStartTime >= riddenSecs) }

        // Bluetooth turned off: the dashboard asks to turn it on.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        waitForText("开启蓝牙")
        // Without Nearby devices (never asked on a GPS ride) the button opens the Bluetooth settings.
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        compose.onNodeWithText("开启蓝牙").performClick()
        compose.waitForIdle()
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)

        screen.onActivity { activity ->
            instrumentation.callActivityOnNewIntent(activity, Intent("com.valvivio.novuto.dashboard.CLOSE"))
            assertTrue(activity.isFinishing)
            // The reconnect sheet's device button opens the device's page in the main screen.
            activity.openDeviceDetail(BleReconnectOverlayState(deviceSn = "AA:BB"))
            val main = shadowOf(activity).nextStartedActivity
            assertEquals("/device/AA%3ABB", main.getStringExtra("h5_hash_route"))
            assertTrue(main.getBooleanExtra("h5_pop_to_main", false))
        }
        screen.close()
    }

    /**
     * The bound, calibrated device (binding and calibration are jobs of their own), connected; the
     * dashboard opened over it, and its main button started the device ride.
     */
    private fun startDeviceRide(phone: String): ActivityScenario<RidingDataV2Activity> {
        val user = signIn(phone)
        device.installationFlag = 2
        device.postureFlag = 2
        backend.rides.registerDevice(device.name, device.address, "SQB101").apply { boundUserId = user.id; instanceId = 7 }
        runBlocking {
            client.connectDevice(RideDevice(device.address, device.name))
            withTimeout(10_000) { client.installationFlag.first { it == 2 } }
        }
        advance(0)
        val screen = openDashboard()
        waitForText("00:00:00")
        tapToggle()
        await("the started ride") { controller.rideActivityFlow.value.takeIf { it == RideState2.ACTIVE } }
        return screen
    }

    /** A ride left running by a killed process: the dashboard, restored on its own (no main screen), shows it running. */
    @Test
    fun theDashboardRestoredAloneShowsTheRideLeftRunning() {
        signIn("13800000008")
        val dao = component.telemetryDaoProvider.get() as com.valvivio.novuto.core.data.telemetry.TelemetryDao
        runBlocking { dao.saveSession(com.valvivio.novuto.core.data.telemetry.RideSessionEntity(9, "tele-9", 0, "", "active", "key-9", 1_000)) }
        val screen = openDashboard()
        compose.waitUntil(15_000) { controller.rideActivityFlow.value == RideState2.ACTIVE }
        // The dashboard itself takes that state, from which it shows the ride's controls and clock.
        compose.waitUntil(15_000) { var shown = false; screen.onActivity { shown = it.ridingViewModel.value.state.value.sessionState == RideState2.ACTIVE }; shown }
        screen.close()
    }

    /** Opened over a paused ride, the dashboard shows the time ridden before the pause. */
    @Test
    fun aPausedRideKeepsItsRidingTime() {
        signIn("13800000007")
        advance(0)
        runBlocking {
            controller.startRide(false, "free", null, false).getOrThrow()
            tracker.start()
        }
        rideNorth(0, 3)
        runBlocking { controller.pauseRide().getOrThrow() }
        // The riding screen stops the tracker on the pause; so does this test, so its time stands.
        tracker.stop()
        val riddenSecs = tracker.state.value.elapsedSecs.toLong()
        assertTrue(riddenSecs > 0)
        val screen = openDashboard()
        compose.waitForIdle()
        screen.onActivity { assertEquals(riddenSecs, it.ridingViewModel.value.rideStartTime) }
        // While paused, the dashboard's clock stands still.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.waitForIdle()
        screen.onActivity { assertEquals(riddenSecs, it.ridingViewModel.value.rideStartTime) }
        screen.close()
    }

    /** The main button starts a ride that the device refuses (it has no installation calibration): the dashboard says so, and no ride runs. */
    @Test
    fun aControlThatFailsIsTold() {
        val user = signIn("13800000009")
        device.installationFlag = 0
        backend.rides.registerDevice(device.name, device.address, "SQB101").apply { boundUserId = user.id; instanceId = 7 }
        runBlocking {
            client.connectDevice(RideDevice(device.address, device.name))
            withTimeout(10_000) { client.installationFlag.first { it == 0 } }
        }
        val screen = openDashboard()
        waitForText("00:00:00")
        tapToggle()
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "开始骑行失败，请稍后重试" }
        assertEquals(RideState2.IDLE, controller.rideActivityFlow.value)
        screen.close()
    }

    /**
     * A device ride left running by a killed process, its device now out of reach: the badge's
     * connect fails, so the device search opens (its scan runs), and when no link comes within the
     * search time the sensor hint follows; the badge can be tapped again.
     */
    @Test
    fun theBadgeOverADeviceOutOfReachSearchesAndThenTellsNoSensorWasFound() {
        val dao = component.telemetryDaoProvider.get() as com.valvivio.novuto.core.data.telemetry.TelemetryDao
        val screen = badgeOpensTheSearch("13800000010") {
            runBlocking { dao.saveSession(com.valvivio.novuto.core.data.telemetry.RideSessionEntity(10, "tele-10", 1, device.name, "active", "key-10", 1_000)) }
        }
        // The search scans for the device (the scanner's callbacks are a copy, read again each time).
        compose.waitUntil(5_000) { shadowOf(app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty() }
        // No link within the search time: the sensor hint, and the badge to try again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RideDashboardViewModel.DEVICE_SEARCH_MS))
        waitForText(app.getString(R.string.dash_sensor_title))
        assertTrue(compose.onAllNodesWithText(app.getString(R.string.dash_search_title)).fetchSemanticsNodes().isEmpty())
        waitForText(app.getString(R.string.dash_badge_connect))
        screen.close()
    }

    /**
     * A GPS ride (no device rides along) with a bound device out of reach: the badge's connect fails
     * on the stored device, so the device search opens.
     */
    @Test
    fun theBadgeOverAGpsRideWithItsBoundDeviceOutOfReachOpensTheSearch() {
        badgeOpensTheSearch("13800000012") { runBlocking { controller.startRide(false, "free", null, false).getOrThrow() } }.close()
    }

    /**
     * The search the badge opened finds the device come back in reach and links it within the
     * search time: the search closes, and no sensor hint follows, even once that time is past.
     */
    @Test
    fun aSearchThatLinksTheDeviceClosesWithoutTheSensorHint() {
        val screen = badgeOpensTheSearch("13800000013") { runBlocking { controller.startRide(false, "free", null, false).getOrThrow() } }
        device.inRange = true
        compose.waitUntil(30_000) { controller.connectionStateProvider.value == ConnectionState.CONNECTED }
        compose.waitUntil(15_000) { compose.onAllNodesWithText(app.getString(R.string.dash_search_title)).fetchSemanticsNodes().isEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RideDashboardViewModel.DEVICE_SEARCH_MS))
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText(app.getString(R.string.dash_sensor_title)).fetchSemanticsNodes().isEmpty())
        screen.close()
    }

    /**
     * Location services turned off under the dashboard (speed and mileage come from the fixes): it
     * asks to turn them on; on again, the prompt closes by itself; off once more, its button opens
     * the location settings and closes it.
     */
    @Test
    fun locationServicesOffAskToTurnThemOn() {
        signIn("13800000014")
        val screen = openDashboard()
        val title = app.getString(R.string.dash_location_title)
        fun location(on: Boolean) {
            shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(on)
            app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        }
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty())
        location(false)
        waitForText(title)
        location(true)
        compose.waitUntil(15_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty() }
        location(false)
        waitForText(title)
        compose.onNodeWithText(app.getString(R.string.dash_location_confirm)).performClick()
        compose.waitForIdle()
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(compose.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty())
        screen.close()
    }

    /** The main button resumes a paused ride whose device refuses the resume: the dashboard says so, and the ride stays paused. */
    @Test
    fun aResumeTheDeviceRefusesIsToldAndTheRideStaysPaused() {
        val screen = startDeviceRide("13800000011")
        await("the device riding") { device.rideStatus.takeIf { it == 1 } }
        tapToggle()
        await("the paused ride") { controller.rideActivityFlow.value.takeIf { it == RideState2.PAUSED } }
        waitForText("暂停")
        device.refusedFlowAction = CalibrationMode.RESUME.code
        tapToggle()
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "继续骑行失败，请稍后重试" }
        assertEquals(RideState2.PAUSED, controller.rideActivityFlow.value)
        assertEquals(listOf("pause"), backend.rides.ride(backend.rides.rides().last().id)!!.events)
        screen.close()
    }

    @Test
    fun buttonsStartPauseResumeAndFinishTheDeviceRide() {
        val screen = startDeviceRide("13800000004")
        await("the device riding") { device.rideStatus.takeIf { it == 1 } }
        val rideId = backend.rides.rides().last().id
        // A free ride names no route kind.
        assertEquals(null, backend.rides.ride(rideId)!!.request["routeKind"])
        // The ride screen below tracks the fixes.
        tracker.start()
        // About 90 m north: the ticker counts the riding time, the tracker the mileage.
        rideNorth(0, 9)
        waitForText("0.1")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("00:00:00").fetchSemanticsNodes().isEmpty() }

        compose.waitUntil(15_000) { compose.onAllNodesWithText("骑行体态：", substring = true).fetchSemanticsNodes().isNotEmpty() }
        tapToggle()
        await("the paused ride") { controller.rideActivityFlow.value.takeIf { it == RideState2.PAUSED } }
        // Paused, the status line says so in place of the posture.
        waitForText("暂停")
        tapToggle()
        await("the resumed ride") { controller.rideActivityFlow.value.takeIf { it == RideState2.ACTIVE } }

        // Stop, then confirm: the ride is finished on the server and the dashboard closes.
        tapControl(52f, 52f)
        compose.onNodeWithText(app.getString(com.valvivio.novuto.R.string.ride_stop_confirm)).performClick()
        await("the finished ride") { backend.rides.ride(rideId)!!.status.takeIf { it == "finished" } }
        assertEquals(listOf("pause", "resume", "finish"), backend.rides.ride(rideId)!!.events)
        await("the closed dashboard") { var closed = false; screen.onActivity { closed = it.isFinishing }; closed.takeIf { it } }
        screen.close()
    }

    /** Calibrating during the ride pauses it first; a pause the device refuses is told, asks for no finish retry, and the ride runs on. */
    @Test
    fun aPauseTheDeviceRefusesForTheCalibrationAsksForNoFinishRetry() {
        val screen = startDeviceRide("13800000015")
        await("the device riding") { device.rideStatus.takeIf { it == 1 } }
        device.refusedFlowAction = CalibrationMode.PAUSE.code
        screen.onActivity { ReferenceAction(it.ridingViewModel.value.apply { postureCalibrationChoiceRequired = true }, 25)() }
        compose.waitUntil(15_000) { var told = false; screen.onActivity { told = it.ridingViewModel.value.state.value.error != null }; told }
        screen.onActivity { assertFalse(it.ridingViewModel.value.state.value.finishRetryPending) }
        assertEquals(RideState2.ACTIVE, controller.rideActivityFlow.value)
        screen.close()
    }

    @Test
    fun calibratingDuringTheRideShowsThePostureCalibrationOverTheDashboardAndResumesAfterIt() {
        val screen = startDeviceRide("13800000005")

        // The ride asks for the posture calibration and the rider calibrates now: the ride pauses,
        // the calibration shows over the dashboard and runs on the device.
        screen.onActivity { ReferenceAction(it.ridingViewModel.value.apply { postureCalibrationChoiceRequired = true }, 25)() }
        await("the paused ride") { controller.rideActivityFlow.value.takeIf { it == RideState2.PAUSED } }
        // The rider holds the posture once the app has armed the calibration (its recovery record
        // is written right after), as a result before that is not reported.
        val recovery = component.calibrationRecoveryStoreProvider.get() as CalibrationRecoveryStore
        compose.waitUntil(20_000) { client.postureFlag.value == 1 && recovery.current() != null }
        waitForText("请保持骑行姿势，正在校准")
        // The ride's controls stay under the calibration: a tap where its play button sits resumes nothing.
        tapToggle()
        repeat(40) { compose.waitForIdle(); Thread.sleep(50) }
        assertEquals(RideState2.PAUSED, controller.rideActivityFlow.value)
        // The rider holds it past the device's next report, by which time the coordinator's repeat of
        // the start (on the first report after a stale one) has landed.
        val reports = device.framesSent.size
        compose.waitUntil(5_000) { device.framesSent.drop(reports).any { it.command == 0xA1 && it.payload[2].toInt() == 1 } }

        // Once the rider held the posture, the calibration closes and the paused ride goes on.
        device.completePostureCalibration()
        compose.waitUntil(20_000) { controller.rideActivityFlow.value == RideState2.ACTIVE }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("请保持骑行姿势，正在校准").fetchSemanticsNodes().isEmpty() }
        screen.onActivity { assertTrue(it.ridingViewModel.value.state.value.postureCalibrationSuccessRequired) }
        screen.close()
    }
}
