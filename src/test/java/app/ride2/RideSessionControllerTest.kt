package app.ride2

import com.valvivio.novuto.core.ble.hangUp
import com.valvivio.novuto.core.ble.newSensorDevice
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.SystemClock
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.background.systemjob.SystemJobService
import androidx.work.impl.WorkManagerImpl
import app.webbridge.LiveRideBridgeHandler
import app.ride.RideSessionMonitor
import app.map.GeoPoint
import app.ride.RideSoundPlayer
import app.map.LatLngPoint
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import app.ride6.FilteredLocationTracker
import app.ride6.RideViewModel
import app.ride6.RideStatus
import app.ride6.pauseForCalibration
import app.ride6.skipCalibrationAndStart
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.job
import app.time.TimeProvider
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.core.bridge.BridgeResult
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import com.valvivio.novuto.feature.ride.session.RideKeepAliveForegroundService
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.annotation.Config
import app.login.SingletonComponentImpl
import app.login.ViewModelComponentImpl
import app.ride5.RideDashboardViewModel
import androidx.lifecycle.SavedStateHandle
import com.valvivio.novuto.NovutoApplication
import dagger.hilt.android.EntryPointAccessors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.LooperMode
import app.ride3.DeviceStore
import app.ride3.CalibrationMode
import app.ride3.RideDevice
import app.ride.posture.RideStartRejectedException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import stubs.backend.BackendStub
import java.util.concurrent.TimeUnit

/**
 * A GPS-only ride (jobs 25, 26, 27, 32) through RideSessionController, reached through the
 * component the app builds (NovutoApplication), against the backend stand-in. The app's clock
 * (app.time, and the location filter's arrival stamps) is Robolectric's, so the test moves time on.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(instrumentedPackages = ["app.time", "location.filter"])
class RideSessionControllerTest {
    companion object {
        private var backend = BackendStub()
        private var port = 0

        /** Before the Application, whose component builds the HTTP clients, is created for a test. */
        @BeforeClass @JvmStatic
        fun startBackend() {
            backend.start()
            port = java.net.URI(backend.baseUrl()).port
            System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private val app = ApplicationProvider.getApplicationContext<NovutoApplication>()
    private val component get() = app.generatedComponent() as SingletonComponentImpl
    private val controller get() = component.rideSessionControllerProvider.get() as RideSessionController
    /**
     * Waits for the ride finish sync's latest run. WorkManager follows the network through one
     * shared callback (a static, registered with this JVM's first app): the system tells it about
     * the active network.
     */
    private fun awaitWork(done: suspend (WorkInfo) -> Boolean) = runBlocking {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetwork!!
        val callback = Class.forName("androidx.work.impl.constraints.SharedNetworkCallback").getDeclaredField("INSTANCE")
            .apply { isAccessible = true }.get(null) as ConnectivityManager.NetworkCallback
        withTimeout(10_000) {
            while (!done(WorkManager.getInstance(app).getWorkInfosForUniqueWork("ride-finish-sync").get().last())) {
                callback.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!)
                callback.onBlockedStatusChanged(network, false)
                kotlinx.coroutines.delay(50)
            }
        }
    }

    /** What RideFinishSyncWorker runs: the syncer from the app's entry point. */
    private val syncer get() = EntryPointAccessors.fromApplication(app, RideEntryPoint::class.java).rideFinishSyncer()
    private val tracker get() = component.locationTrackerProvider.get() as FilteredLocationTracker
    private val telemetry get() = component.telemetryRepositoryProvider.get() as com.valvivio.novuto.core.data.telemetry.TelemetryRepository
    private val client get() = component.bleClientProvider.get() as BleHeartbeatManager
    private val dao get() = component.telemetryDaoProvider.get() as com.valvivio.novuto.core.data.telemetry.TelemetryDao
    private var userId = 0L

    @Before
    fun setUp() {
        // Each test starts from an empty backend at the address the app was given.
        backend.stop()
        // The port can stay bound for a moment after the stop.
        backend = (1..50).firstNotNullOf { runCatching { BackendStub().start(port) }.getOrElse { Thread.sleep(100); null } }
        // The phone is online: the active network has internet access.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED).forEach(shadowOf(it)::addCapability) }
        )
        // Bluetooth is switched on after the app built its BLE transport: the system announces it.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        awaitMain { client.bluetoothEnabledFlow.value }
        advance(0)
        (component.authTokenHolderProvider.get() as AuthTokenHolder).update(login())
    }

    /**
     * Robolectric makes a new Application for each test, but WorkManager keeps its instance (with the
     * first test's app) in a static: the next test's app starts its own, as a new process would.
     */
    @After
    fun disconnectClient() = client.hangUp()

    @After
    fun releaseWorkManager() {
        WorkManager.getInstance(app).cancelAllWork().result.get()
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    private fun login(): String {
        userId = backend.accounts.createUser(phone = "13800000001", password = "secret1").id
        val body = """{"account":"13800000001","password":"secret1"}""".toRequestBody("application/json".toMediaType())
        val reply = OkHttpClient().newCall(Request.Builder().url(backend.baseUrl() + "api/user/auth/pwd/login").post(body).build())
            .execute().use { it.body!!.string() }
        return Json.parseToJsonElement(reply).jsonObject["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content
    }

    /** The riding screen's view model, as hiltViewModel() builds it over the app's singletons. */
    private lateinit var rideScreen: RideViewModel

    /** The shell's main destination holds the riding screen's view model from the app's start. */
    @Before
    fun openRideScreenModel() = onMain {
        rideScreen = ViewModelComponentImpl(component, null, SavedStateHandle())
            .hiltViewModelMap[RideViewModel::class.java]!!.get() as RideViewModel
    }

    /**
     * One fix [north] steps of ~11 m up the road, handed to the riding screen's view model as its map
     * hands it each fix (the map's own source, Robolectric's location manager through AMap's client,
     * runs with the screen: RideScreenTest), which is done with it when the work it launched for it
     * ends. Fixes come every 2 s.
     */
    private fun fix(north: Int, speedMps: Double = 5.5) {
        val point = GeoPoint(LatLngPoint(30.0 + north * 0.0001, 120.0), speedMps, 0f, 10.0, true, 5f)
        val work = rideScreen.viewModelScope.coroutineContext.job
        var running = 0
        onMain { running = work.children.count(); rideScreen.onLocation(point) }
        awaitMain { work.children.count() <= running }
        advance(2_000)
    }

    /** A short ride north at 20 km/h. */
    private fun ride(steps: Int) {
        tracker.start()
        repeat(steps) { fix(it) }
    }

    /**
     * Moves the app's clock (Robolectric's, which stands still) [ms] past the real time, which the
     * data layer's own stamps take.
     */
    private fun advance(ms: Long) {
        SystemClock.setCurrentTimeMillis(maxOf((component.timeProviderProvider.get() as TimeProvider).nowMillis(), System.currentTimeMillis()) + ms)
    }

    private fun finishRequest() = advance(1_000).let { FinishRideRequest(activeDurationSec = 20, distanceM = 33, trackPolyline = "_p~iF~ps|U") }

    /** The intents started for the keep-alive service since the last call. */
    private fun keepAliveIntents(): List<Intent> {
        val shadow = shadowOf(app)
        val intents = mutableListOf<Intent>()
        while (true) {
            val intent = shadow.nextStartedService ?: break
            if (intent.component?.className == RideKeepAliveForegroundService::class.java.name) intents += intent
        }
        return intents
    }

    @Test
    fun rideStartsTracksPausesResumesAndFinishes() = runBlocking {
        assertTrue(controller.startRide(false, "free", null, false).isSuccess)
        assertEquals(RideState2.ACTIVE, controller.rideActivityFlow.value)
        val rideId = backend.rides.rides().single().id
        ride(3)
        assertEquals(3, dao.trackPoints(rideId).size)
        assertTrue(controller.pauseRide().isSuccess)
        assertFalse(controller.onLocationSample(GeoPoint(30.1, 120.0), RideState2.ACTIVE).accepted)
        assertTrue(controller.resumeRide().isSuccess)
        // The ride's metrics count again after the resume: the speed follows the next fix.
        fix(3, speedMps = 2.0)
        assertEquals(7.2, controller.metricsProvider.value.speedKmh, 0.01)
        assertTrue(controller.submitFinishRide(finishRequest()) {}.isSuccess)
        val served = backend.rides.ride(rideId)!!
        assertEquals(listOf("pause", "resume", "finish"), served.events)
        assertEquals("finished", served.status)
        assertEquals(0, dao.finishOutboxCount())
    }

    /** A ride sound cut short by another app's audio (a call ringing) hands the voice channel back: the next ride sound plays. */
    @Test
    fun aRideSoundCutShortByAnotherAppLeavesTheNextOneItsTurn() = runBlocking {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val sound = (component.rideSoundPlayerProvider.get() as RideSoundPlayer).player
        assertTrue(controller.startRide(false, "free", null, false).isSuccess)
        awaitMain { sound.mediaPlayer != null }
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        onMain { focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) }
        assertEquals(null, sound.mediaPlayer)
        assertTrue(controller.pauseRide().isSuccess)
        awaitMain { sound.mediaPlayer != null }
    }

    /** A posture alert that the rider corrects is spoken again when it comes back later in the ride. */
    @Test
    fun aPostureAlertThatComesBackIsSpokenAgain() = runBlocking {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(0, 0) }
        val played = java.util.concurrent.CopyOnWriteArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> played += shadow }
        val alerts = { played.count { it.sourceResId == com.valvivio.novuto.R.raw.ride_slope_alert_climb } }
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1 }.start()
        try {
            startDeviceRide(device)
            // The first frame announces the flat road (a frame after it shows it done); each
            // posture then comes 11 s after the last cue.
            awaitMain { controller.metricsProvider.value.cadence == 0 }
            device.sample = device.sample.copy(cadence = 1)
            awaitMain { controller.metricsProvider.value.cadence == 1 }
            for ((posture, spoken) in listOf(1 to 1, 2 to 1, 1 to 2)) {
                advance(11_000)
                device.sample = device.sample.copy(posture = posture)
                awaitMain { controller.metricsProvider.value.posture == posture && alerts() == spoken }
            }
        } finally {
            device.stop()
        }
    }

    /**
     * Job 28's posture score: the device reads the elbow-overextension error (肘关节超伸错误) on a
     * flat road for a 100 m window, so the window counts against the rider and the finished ride's
     * posture score is 0, not the 100 of a ride with no scored window.
     */
    @Test
    fun aWrongPostureHeldFor100mScoresThePostureZero() = runBlocking {
        // ~111 m at 20 km/h: one 100 m window.
        val finish = flatDeviceRideFinish(1) { ride(11) }
        assertEquals(0.0, finish["postureScore"]!!.jsonPrimitive.content.toDouble(), 0.0)
    }

    /**
     * The pace score follows the flat road's 20 km/h: a first 100 m at 36 km/h can't lift it past
     * 100, and a next 100 m at 7 km/h takes it down half a point, as the finish reports.
     */
    @Test
    fun thePaceScoreStaysAt100AboveTheFlatRoadsPaceAndDropsBelowIt() = runBlocking {
        val finish = flatDeviceRideFinish(2) { device ->
            tracker.start()
            // ~100 m at 36 km/h closes the first window.
            (0 until 10).forEach { fix(it, speedMps = 10.0) }
            // A frame of the next window (the rider's cadence shows), then ~100 m at 7 km/h.
            device.sample = device.sample.copy(cadence = 1)
            awaitMain { controller.metricsProvider.value.cadence == 1 }
            (10 until 20).forEach { fix(it, speedMps = 2.0) }
        }
        assertEquals(99.5, finish["paceScore"]!!.jsonPrimitive.content.toDouble(), 1e-9)
    }

    /**
     * A device ride whose frames read [posture] on a flat road (slope class 0), ridden by [ride] and
     * ended: the finish the backend got.
     */
    private suspend fun flatDeviceRideFinish(posture: Int, ride: suspend (stubs.device.SensorDevice) -> Unit): kotlinx.serialization.json.JsonObject {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1; rideDataIntervalMs = 50; sample = stubs.device.RideSample(posture = posture, realtimeSlope = 1f) }.start()
        try {
            startDeviceRide(device)
            awaitMain { controller.metricsProvider.value.posture == posture && controller.metricsProvider.value.displaySlopeLevel == 0 }
            ride(device)
            onMain { rideScreen.stopRide() }
            awaitMain { backend.rides.rides().singleOrNull()?.status == "finished" }
            return backend.rides.rides().single().finish!!
        } finally {
            device.stop()
        }
    }

    /** [device], bound to this rider before (binding is a job of its own), is linked and starts a ride with the device. */
    private suspend fun startDeviceRide(device: stubs.device.SensorDevice) {
        backend.rides.registerDevice(device.name, device.address, "SQB101").apply { boundUserId = userId; instanceId = 7 }
        client.connectDevice(RideDevice(device.address, device.name, null))
        withTimeout(10_000) { client.installationFlag.first { it == 2 } }
        controller.startRide(true, "free", null, true).getOrThrow()
    }

    /** A GPS ride started with [device] bound but not connected. */
    private suspend fun startGpsRideBesideTheBoundDevice(device: stubs.device.SensorDevice) {
        backend.rides.registerDevice(device.name, device.address, "SQB101").apply { boundUserId = userId; instanceId = 7 }
        controller.deviceStore.saveDevice(RideDevice(device.address, device.name, null))
        controller.startRide(true, null, null, false).getOrThrow()
    }

    /** Beside a GPS ride, the bound device found by the background scan is connected, and its first heartbeat has come. */
    private suspend fun connectBesideAGpsRide(device: stubs.device.SensorDevice) {
        startGpsRideBesideTheBoundDevice(device)
        withTimeout(20_000) { controller.deviceInfoState.first { it != null } }
        controller.connectWithFallback().getOrThrow()
        withTimeout(10_000) { client.postureFlag.first { it != null } }
    }

    /** Holds the main thread until the latch is counted down: a device write's completion, posted there, waits. */
    private fun holdMainThread() = java.util.concurrent.CountDownLatch(1).also { busy -> android.os.Handler(Looper.getMainLooper()).post { busy.await() } }

    @Test
    fun deviceRideStartsAndEndsTheDeviceUnderTheServersRideOrder() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1 }.start()
        try {
            startDeviceRide(device)
            assertEquals(RideState2.ACTIVE, controller.rideActivityFlow.value)
            // The device's firmware takes the command after the link has carried it.
            withTimeout(10_000) { while (device.rideStatus != 1) kotlinx.coroutines.delay(50) }
            val rideId = backend.rides.rides().single().id
            val served = backend.rides.ride(rideId)!!
            assertEquals(device.name, served.request["devices"]!!.jsonArray[0].jsonObject["deviceSn"]!!.jsonPrimitive.content)
            // The device runs the ride under the order the server gave it.
            assertEquals(served.deviceRideOrder, device.rideOrder)
            // The device's ride data (0xA3) is stored as ride points with the device's serial.
            withTimeout(10_000) { while (dao.outboxCount(rideId, "ride_point") == 0) kotlinx.coroutines.delay(50) }
            assertEquals(device.name, dao.outboxForSession(rideId, "ride_point", 1).single().deviceSn)
            controller.submitFinishRide(finishRequest()) {}.getOrThrow()
            withTimeout(10_000) { while (device.rideStatus != 0) kotlinx.coroutines.delay(50) }
            assertEquals("finished", backend.rides.ride(rideId)!!.status)
        } finally {
            device.stop()
        }
    }

    /** A device ride start cancelled during its START write (the dashboard closed under it) is rolled back, and the next start is free. */
    @Test
    fun aDeviceStartCancelledDuringItsStartWriteIsRolledBack() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1 }.start()
        try {
            backend.rides.registerDevice(device.name, device.address, "SQB101").apply { boundUserId = userId; instanceId = 7 }
            client.connectDevice(RideDevice(device.address, device.name, null))
            withTimeout(10_000) { client.installationFlag.first { it == 2 } }
            // The START write's completion waits on the main thread, held busy.
            val busy = holdMainThread()
            val start = launch(Dispatchers.IO) { controller.startRide(true, "free", null, true) }
            withTimeout(10_000) { while (backend.rides.rides().isEmpty()) kotlinx.coroutines.delay(20) }
            kotlinx.coroutines.delay(500)
            start.cancel()
            busy.countDown()
            start.join()
            assertEquals(RideState2.IDLE, controller.rideStateMachine.state)
            assertEquals(null, dao.currentSession())
        } finally {
            device.stop()
        }
    }

    /** A GPS ride begun with the bound device out of reach: the scan finds it, and the riding screen's hint brings it into the ride. */
    @Test
    fun theBoundDeviceFoundDuringAGpsRideJoinsItFromTheHint() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; postureFlag = 2; vehicleType = 1; inRange = false }.start()
        try {
            startGpsRideBesideTheBoundDevice(device)
            assertEquals(false, controller.hasDeviceSn)
            device.inRange = true
            withTimeout(20_000) { controller.deviceInfoState.first { it != null } }
            onMain { rideScreen.onHintClick() }
            awaitMain { controller.hasDeviceSn }
            assertEquals(false, rideScreen.uiState.value.showSetupDialog)
            // The device had no part in the ride yet: it is started, not resumed.
            assertEquals(listOf(CalibrationMode.START.code), device.awaitFrames(0xB2, 1, 10_000)!!.map { it.payload[0].toInt() })
        } finally {
            device.stop()
        }
    }

    /** A join whose START write goes unanswered fails and leaves the GPS ride without the device. */
    @Test
    fun aJoinWhoseStartIsNotAnsweredLeavesTheRideWithoutTheDevice() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; postureFlag = 2; vehicleType = 1 }.start()
        try {
            connectBesideAGpsRide(device)
            // Its heartbeat has come; then it stops answering.
            device.answering = false
            assertTrue(withTimeout(20_000) { controller.attachDeviceToRide(true) }.isFailure)
            assertEquals(false, controller.hasDeviceSn)
        } finally {
            device.stop()
        }
    }

    /** A pause tapped while a joining device's START write is under way stands: the ride is stored paused, and the device is paused with it. */
    @Test
    fun aPauseDuringAJoinIsKept() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; postureFlag = 2; vehicleType = 1 }.start()
        try {
            connectBesideAGpsRide(device)
            // The START write's completion waits on the main thread, held busy.
            val busy = holdMainThread()
            val join = async(Dispatchers.IO) { controller.attachDeviceToRide(true) }
            kotlinx.coroutines.delay(1_000)
            val pause = async(Dispatchers.IO) { controller.pauseRide() }
            kotlinx.coroutines.delay(500)
            busy.countDown()
            assertTrue(withTimeout(20_000) { join.await() }.isSuccess)
            assertTrue(withTimeout(20_000) { pause.await() }.isSuccess)
            assertEquals("paused", dao.currentSession()!!.status)
            withTimeout(10_000) { while (device.rideStatus != 2) kotlinx.coroutines.delay(50) }
        } finally {
            device.stop()
        }
    }

    /** The device that joins a paused GPS ride from the hint is paused with it, not set riding. */
    @Test
    fun theBoundDeviceJoiningAPausedRideIsPausedWithIt() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; postureFlag = 2; vehicleType = 1 }.start()
        try {
            startGpsRideBesideTheBoundDevice(device)
            assertTrue(controller.pauseRide().isSuccess)
            withTimeout(20_000) { controller.deviceInfoState.first { it != null } }
            onMain { rideScreen.onHintClick() }
            awaitMain { controller.hasDeviceSn }
            withTimeout(10_000) { while (device.rideStatus != 2) kotlinx.coroutines.delay(50) }
            assertEquals(RideState2.PAUSED, controller.rideActivityFlow.value)
        } finally {
            device.stop()
        }
    }

    /** A GPS ride started with Bluetooth off looks for the bound device once Bluetooth is on, at its next fix. */
    @Test
    fun theBoundDeviceIsLookedForOnceBluetoothComesOnDuringAGpsRide() = runBlocking<Unit> {
        val device = newSensorDevice().apply { installationFlag = 2; postureFlag = 2; vehicleType = 1 }.start()
        fun bluetooth(on: Boolean) {
            shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(on)
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
            awaitMain { client.bluetoothEnabledFlow.value == on }
        }
        try {
            backend.rides.registerDevice(device.name, device.address, "SQB101").apply { boundUserId = userId; instanceId = 7 }
            controller.deviceStore.saveDevice(RideDevice(device.address, device.name, null))
            bluetooth(false)
            controller.startRide(true, null, null, false).getOrThrow()
            assertEquals(false, controller.hasDeviceSn)
            bluetooth(true)
            ride(1)
            withTimeout(20_000) { controller.deviceInfoState.first { it != null } }
        } finally {
            device.stop()
        }
    }

    /** A device ride whose first data frame does not come within 3 s is sent RESUME once more, and the link stays usable. */
    @Test
    fun aDeviceThatSendsNoDataIsToldToResumeAgain() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1; rideDataIntervalMs = Long.MAX_VALUE }.start()
        try {
            startDeviceRide(device)
            val flows = device.awaitFrames(0xB2, 2, 10_000)
            assertEquals(CalibrationMode.RESUME.code, flows!![1].payload[0].toInt())
            // A pause still reaches the device.
            assertTrue(withTimeout(10_000) { controller.pauseRide() }.isSuccess)
            withTimeout(10_000) { while (device.rideStatus != 2) kotlinx.coroutines.delay(50) }
        } finally {
            device.stop()
        }
    }

    /** The RESUME resent to a device that sends no data goes unanswered too (out of reach, link up): the ride goes on, and nothing fails outside it. */
    @Test
    fun anUnansweredResumeResendLeavesTheRideRunning() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1; rideDataIntervalMs = Long.MAX_VALUE }.start()
        val uncaught = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            startDeviceRide(device)
            device.answering = false
            // 3 s for the first frame, then 3 s for the resend's write.
            kotlinx.coroutines.delay(7_500)
            assertEquals(emptyList<Throwable>(), uncaught)
            assertEquals(RideState2.ACTIVE, controller.rideActivityFlow.value)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            device.stop()
        }
    }

    /** A device out of reach before its link drops never answers the END write; the write times out and the ride still ends and is queued. */
    @Test
    fun aFinishWhoseEndWriteIsNeverAnsweredStillEndsTheRide() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1 }.start()
        try {
            startDeviceRide(device)
            device.answering = false
            assertTrue(withTimeout(20_000) { controller.submitFinishRide(finishRequest()) {} }.isSuccess)
            // Ended here, and queued for the server.
            assertEquals(RideState2.FINISHED_PENDING_SYNC, controller.rideActivityFlow.value)
            assertEquals(1, dao.finishOutboxCount())
        } finally {
            device.stop()
        }
    }

    /** A GO whose START write the linked device never answers fails on the riding screen, and the ride the server opened is dropped here: nothing is stored or running. */
    @Test
    fun aStartWhoseStartWriteIsNeverAnsweredIsRolledBack() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; postureFlag = 2; vehicleType = 1 }.start()
        try {
            backend.rides.registerDevice(device.name, device.address, "SQB101").apply { boundUserId = userId; instanceId = 7 }
            client.connectDevice(RideDevice(device.address, device.name, null))
            withTimeout(10_000) { client.vehicleTypeFlow.first { it == 1 } }
            // Its heartbeat has come; then it stops answering.
            device.answering = false
            onMain { rideScreen.skipCalibrationAndStart() }
            // The write's 3 s timeout runs on the screen's main thread: its clock is moved on.
            awaitMain { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); rideScreen.uiState.value.error != null }
            assertEquals(RideStatus.READY_TO_START, rideScreen.uiState.value.control)
            // The server had opened the ride; the app keeps none of it.
            assertEquals(1, backend.rides.rides().size)
            assertEquals(RideState2.IDLE, controller.rideActivityFlow.value)
            assertEquals(null, dao.currentSession())
            assertEquals(0, device.rideStatus)
        } finally {
            device.stop()
        }
    }

    /** A pause the device ride's device never answers fails on the riding screen: the ride goes on, stored and on the server as riding. */
    @Test
    fun aPauseWhosePauseWriteIsNeverAnsweredLeavesTheRideRiding() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1 }.start()
        try {
            startDeviceRide(device)
            withTimeout(10_000) { while (device.rideStatus != 1) kotlinx.coroutines.delay(50) }
            device.answering = false
            onMain { rideScreen.togglePause() }
            // The write's 3 s timeout runs on the screen's main thread: its clock is moved on.
            awaitMain { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); rideScreen.uiState.value.error != null }
            assertEquals(RideStatus.ACTIVE, rideScreen.uiState.value.control)
            assertEquals(RideState2.ACTIVE, controller.rideActivityFlow.value)
            assertEquals("active", dao.currentSession()!!.status)
            assertEquals(emptyList<String>(), backend.rides.ride(backend.rides.rides().single().id)!!.events)
            assertEquals(1, device.rideStatus)
        } finally {
            device.stop()
        }
    }

    /**
     * While the link of a device ride is down, the reconnect sheet counts the attempts; it goes when
     * the link is back, and a pause made meanwhile reaches the device then (BleReconnectSync).
     */
    @Test
    fun aDroppedLinkShowsTheReconnectSheetUntilTheLinkIsBack() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1 }.start()
        try {
            startDeviceRide(device)
            val sheet = (component.bleReconnectControllerProvider.get() as BleReconnectController).stateFlow
            device.dropLink()
            assertEquals(1, withTimeout(15_000) { sheet.first { it.phase == DialogVisibility.Reconnecting } }.attempt)
            assertTrue(controller.pauseRide().isSuccess)
            assertEquals(1, device.rideStatus)
            withTimeout(30_000) { sheet.first { it.phase == DialogVisibility.Hidden } }
            assertEquals(ConnectionState.CONNECTED, client.connectionStateFlow.value)
            withTimeout(10_000) { while (device.rideStatus != 2) kotlinx.coroutines.delay(50) }
            // The device keeps its vehicle type through the reconnect.
            assertEquals(1, device.vehicleType)
        } finally {
            device.stop()
        }
    }

    /** A pause tapped as the link comes back, its PAUSE write under way, is what the device hears last, not the reconnect's RESUME. */
    @Test
    fun aPauseAsTheLinkComesBackIsNotUndoneByTheReconnectSync() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1 }.start()
        try {
            startDeviceRide(device)
            withTimeout(10_000) { while (device.rideStatus != 1) kotlinx.coroutines.delay(50) }
            val sent = device.received(0xB2).size
            // The PAUSE write's completion waits on the main thread, held busy.
            val busy = holdMainThread()
            val pause = async(Dispatchers.IO) { controller.pauseRide() }
            kotlinx.coroutines.delay(500)
            val sync = async(Dispatchers.IO) { BleReconnectSync(controller).run() }
            kotlinx.coroutines.delay(500)
            busy.countDown()
            assertTrue(withTimeout(20_000) { pause.await() }.isSuccess)
            withTimeout(20_000) { sync.await() }
            assertTrue(device.awaitFrames(0xB2, sent + 2) != null)
            assertEquals(2, device.rideStatus)
        } finally {
            device.stop()
        }
    }

    @Test
    fun keepAliveServiceFollowsTheRide() = runBlocking {
        keepAliveIntents()
        controller.startRide(false, "free", null, false).getOrThrow()
        val start = keepAliveIntents().last()
        assertEquals(RideKeepAliveForegroundService.ACTION_START, start.action)
        assertFalse(start.getBooleanExtra(RideKeepAliveForegroundService.EXTRA_WITH_DEVICE, true))
        lateinit var service: RideKeepAliveForegroundService
        onMain { service = Robolectric.buildService(RideKeepAliveForegroundService::class.java, start).create().startCommand(0, 1).get() }
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        controller.submitFinishRide(finishRequest()) {}.getOrThrow()
        val release = keepAliveIntents().last()
        assertEquals(RideKeepAliveForegroundService.ACTION_RELEASE, release.action)
        onMain { service.onStartCommand(release, 0, 2) }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun finishWaitsInTheOutboxWhileTheBackendIsDownAndSyncsLater() = runBlocking {
        controller.startRide(false, "free", null, false).getOrThrow()
        ride(2)
        backend.stop()
        assertTrue(controller.submitFinishRide(finishRequest()) {}.isSuccess)
        assertEquals(RideState2.FINISHED_PENDING_SYNC, controller.rideActivityFlow.value)
        assertEquals(1, dao.finishOutboxCount())
        // Online, RideFinishSyncWorker runs at once; the failed attempt backs off for a minute, so
        // the record stays in the outbox.
        awaitWork { it.state == WorkInfo.State.SUCCEEDED }
        assertEquals(1, dao.finishOutboxCount())
        assertEquals("active", backend.rides.rides().single().status)
        // On a phone the system runs the work through WorkManager's job service, which the app declares.
        app.packageManager.getServiceInfo(ComponentName(app, SystemJobService::class.java), 0)
        backend.start(port)
        advance(TimeUnit.MINUTES.toMillis(5))
        // The rider opens the app again: in the foreground it schedules the sync, which sends it.
        // (A phone starts the manifest's androidx.startup provider with the app; Robolectric doesn't.)
        onMain { Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup") }
        onMain { Robolectric.buildActivity(com.valvivio.novuto.HomeActivity::class.java).setup() }
        awaitWork { dao.finishOutboxCount() == 0 && it.state == WorkInfo.State.SUCCEEDED }
        assertEquals(0, dao.finishOutboxCount())
        val served = backend.rides.rides().single()
        assertEquals("finished", served.status)
        assertEquals(2, backend.rides.telemetry().sumOf { it.points.size })
        // The riding screen's sync after a new login settles the synced finish, and says so.
        controller.syncPendingFinish()
        assertEquals(RideState2.FINISHED, controller.rideActivityFlow.value)
    }

    @Test
    fun aPauseTheServerMissedIsSentBeforeTheRidePointsFlush() = runBlocking {
        controller.startRide(false, "free", null, false).getOrThrow()
        ride(2)
        backend.stop()
        assertTrue(controller.pauseRide().isSuccess)
        assertEquals(RideState2.PAUSED, controller.rideActivityFlow.value)
        backend.start(port)
        assertEquals(SyncResult.SUCCESS, syncer.runLocked())
        val served = backend.rides.rides().single()
        assertEquals(listOf("pause"), served.events)
        assertEquals(null, dao.currentSession()!!.pendingServerAction)
        assertEquals(2, backend.rides.telemetry().sumOf { it.points.size })
        // A resume the server missed the same way follows it.
        backend.stop()
        assertTrue(controller.resumeRide().isSuccess)
        backend.start(port)
        assertEquals(SyncResult.SUCCESS, syncer.runLocked())
        assertEquals(listOf("pause", "resume"), backend.rides.rides().single().events)
        assertEquals(null, dao.currentSession()!!.pendingServerAction)
    }

    @Test
    fun aPauseTheServerCanNotBeReachedForIsLeftToTheSyncWorkersRetry() = runBlocking {
        controller.startRide(false, "free", null, false).getOrThrow()
        backend.stop()
        assertTrue(controller.pauseRide().isSuccess)
        // In the foreground the app schedules the sync; its run finds the server down and backs off.
        (component.rideFinishSyncSchedulerProvider.get() as RideFinishSyncScheduler).schedule()
        awaitWork { it.runAttemptCount >= 1 && it.state != WorkInfo.State.RUNNING || it.state.isFinished }
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ride-finish-sync").get().last().state)
        assertEquals("pause", dao.currentSession()!!.pendingServerAction)
    }

    @Test
    fun aPauseTheServerAnswersWithAnErrorIsLeftToTheSyncWorkersRetryToo() = runBlocking {
        controller.startRide(false, "free", null, false).getOrThrow()
        backend.stop()
        assertTrue(controller.pauseRide().isSuccess)
        // While the backend is down, a gateway in front of it answers 503.
        val gateway = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0)
        gateway.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        gateway.start()
        try {
            (component.rideFinishSyncSchedulerProvider.get() as RideFinishSyncScheduler).schedule()
            awaitWork { it.runAttemptCount >= 1 && it.state != WorkInfo.State.RUNNING || it.state.isFinished }
            assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ride-finish-sync").get().last().state)
        } finally {
            gateway.stop(0)
        }
    }

    @Test
    fun standingStillPausesTheRideAndRidingOnResumesIt() = runBlocking {
        controller.startRide(false, "free", null, false).getOrThrow()
        tracker.start()
        // 6 s at one spot: stopped for 5 s pauses the ride.
        repeat(4) { fix(0, speedMps = 0.0) }
        assertEquals(RideState2.PAUSED, controller.rideActivityFlow.value)
        // Riding on at 20 km/h: 15 m from where it stopped resumes it.
        (1..3).forEach { fix(it) }
        assertEquals(RideState2.ACTIVE, controller.rideActivityFlow.value)
        assertEquals(listOf("pause", "resume"), backend.rides.rides().single().events)
    }

    /** A posture calibration mid-ride (the riding screen's settings action) holds auto-pause only while it runs. */
    @Test
    fun aRideCalibratedMidRideStillPausesStandingStill() = runBlocking {
        controller.startRide(false, "free", null, false).getOrThrow()
        ride(2)
        onMain { rideScreen.onQuickActionTop() }
        awaitMain { rideScreen.uiState.value.postureCalibrationChoiceRequired }
        // 进行校准: the ride pauses for it; the device then reports the posture calibrated.
        onMain { rideScreen.pauseForCalibration() }
        awaitMain { controller.rideActivityFlow.value == RideState2.PAUSED && rideScreen.uiState.value.postureCalibrationCountdownRequired }
        val work = rideScreen.viewModelScope.coroutineContext.job
        var running = 0
        onMain { running = work.children.count(); rideScreen.startRideAfterCalibration() }
        awaitMain { work.children.count() <= running && rideScreen.uiState.value.control == RideStatus.PAUSED }
        // With no device to take it on, the rider goes on by hand, then stands for 8 s.
        assertTrue(controller.resumeRide().isSuccess)
        repeat(5) { fix(1, speedMps = 0.0) }
        assertEquals(RideState2.PAUSED, controller.rideActivityFlow.value)
    }

    /**
     * A posture calibration mid-ride on a device ride, the bike then out of reach: the riding screen's
     * connect after the calibration waits 15 s for a link that does not come back (连接骑行设备超时),
     * so the ride is not taken on by itself: it stays paused with no error, and no resume is sent.
     */
    @Test
    fun aDeviceOutOfReachAfterAMidRideCalibrationLeavesTheRidePaused() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1 }.start()
        try {
            startDeviceRide(device)
            onMain { rideScreen.onQuickActionTop() }
            awaitMain { rideScreen.uiState.value.postureCalibrationChoiceRequired }
            onMain { rideScreen.pauseForCalibration() }
            awaitMain { controller.rideActivityFlow.value == RideState2.PAUSED && rideScreen.uiState.value.postureCalibrationCountdownRequired }
            // Calibrated, the bike goes out of reach: its link drops and the client tries again.
            device.inRange = false
            device.dropLink()
            withTimeout(10_000) { client.connectionState.first { it == ConnectionState.RECONNECTING } }
            val work = rideScreen.viewModelScope.coroutineContext.job
            var running = 0
            onMain { running = work.children.count(); rideScreen.startRideAfterCalibration() }
            // The connect's 15 s run out on the main looper's clock, moved on meanwhile.
            val deadline = System.currentTimeMillis() + 30_000
            while (work.children.count() > running) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                Thread.sleep(10)
            }
            assertEquals(RideStatus.PAUSED, rideScreen.uiState.value.control)
            assertEquals(null, rideScreen.uiState.value.error)
            assertEquals(RideState2.PAUSED, controller.rideActivityFlow.value)
            assertEquals(listOf("pause"), backend.rides.ride(backend.rides.rides().single().id)!!.events)
        } finally {
            device.stop()
        }
    }

    /** A device ride paused by hand while pedalling stays paused at a standstill: the cadence before the pause is gone with it. */
    @Test
    fun aRidePausedWhilePedallingStaysPausedStandingStill() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1; rideDataIntervalMs = 50; sample = stubs.device.RideSample(cadence = 80) }.start()
        try {
            startDeviceRide(device)
            awaitMain { tracker.cadence == 80 }
            assertTrue(controller.pauseRide().isSuccess)
            repeat(3) { fix(0, speedMps = 0.0) }
            assertEquals(RideState2.PAUSED, controller.rideActivityFlow.value)
            assertEquals(listOf("pause"), backend.rides.rides().single().events)
        } finally {
            device.stop()
        }
    }

    /** Moves [device]'s accelerometer reading by up to [amplitude] every 20 ms until cancelled. */
    private fun CoroutineScope.shake(device: stubs.device.SensorDevice, amplitude: Float) = launch(Dispatchers.Default) {
        while (isActive) { device.sample = stubs.device.RideSample(ax = Random.nextFloat() * amplitude); delay(20) }
    }

    /** A device shaken by the rolling bike reads as moving, so the fixes of a device ride add distance. */
    @Test
    fun aShakingDeviceCountsAsRidingAndTheFixesAddDistance() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1; rideDataIntervalMs = 50 }.start()
        val shaking = shake(device, 2f)
        try {
            startDeviceRide(device)
            awaitMain { tracker.moving != null }
            ride(3)
            assertTrue(tracker.state.value.distanceMeters >= 20)
        } finally {
            shaking.cancel()
            device.stop()
        }
    }

    /** A still device that goes out of reach leaves no stale stillness: the fixes ridden on add distance. */
    @Test
    fun aDeviceLostWhileStillLeavesTheFixesToAddDistance() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1; rideDataIntervalMs = 50 }.start()
        // A parked bike: the readings barely tremble.
        val trembling = shake(device, 0.01f)
        try {
            startDeviceRide(device)
            awaitMain { tracker.moving == false }
            device.inRange = false
            device.dropLink()
            withTimeout(10_000) { client.connectionStateFlow.first { it != ConnectionState.CONNECTED } }
            ride(3)
            assertTrue(tracker.state.value.distanceMeters >= 20)
        } finally {
            trembling.cancel()
            device.stop()
        }
    }

    @Test
    fun fixesForAnotherStateOrWithoutAPositionAreRefused() = runBlocking {
        controller.startRide(false, "free", null, false).getOrThrow()
        assertFalse(controller.onLocationSample(GeoPoint(LatLngPoint(30.0001, 120.0), 5.5, 0f, 10.0, true, 5f), RideState2.PAUSED).accepted)
        assertFalse(controller.onLocationSample(GeoPoint(0.0, 0.0), null).accepted)
        assertEquals(0, dao.trackPoints(backend.rides.rides().single().id).size)
    }

    @Test
    fun aDeviceWithoutInstallationCalibrationCannotStartARide() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 0 }.start()
        try {
            backend.rides.registerDevice(device.name, device.address, "SQB101").apply { boundUserId = userId; instanceId = 7 }
            client.connectDevice(RideDevice(device.address, device.name, null))
            withTimeout(10_000) { client.installationFlag.first { it != null } }
            val result = controller.startRide(true, "free", null, true)
            assertTrue(result.exceptionOrNull() is RideStartRejectedException)
            assertEquals(RideState2.IDLE, controller.rideActivityFlow.value)
            assertEquals(0, device.rideStatus)
            assertTrue(backend.rides.rides().isEmpty())
        } finally {
            device.stop()
        }
    }

    /** The riding screen's start with the bound device linked, its vehicle set but its installation not calibrated, is refused: the screen offers the installation calibration, and no ride is opened. */
    @Test
    fun aStartFromTheScreenWithAnUncalibratedInstallationOffersItsCalibration() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 0; vehicleType = 1 }.start()
        try {
            backend.rides.registerDevice(device.name, device.address, "SQB101").apply { boundUserId = userId; instanceId = 7 }
            client.connectDevice(RideDevice(device.address, device.name, null))
            withTimeout(10_000) { client.vehicleTypeFlow.first { it == 1 } }
            onMain { rideScreen.skipCalibrationAndStart() }
            awaitMain { rideScreen.uiState.value.control == RideStatus.READY_TO_START && rideScreen.uiState.value.installationCalibrationChoiceRequired }
            assertEquals(null, rideScreen.uiState.value.error)
            assertEquals(RideState2.IDLE, controller.rideActivityFlow.value)
            assertTrue(backend.rides.rides().isEmpty())
            assertEquals(0, device.rideStatus)
        } finally {
            device.stop()
        }
    }

    /** The posture choice's skip (as its button calls it) starts the ride without the posture calibration. */
    @Test
    fun skippingThePostureCalibrationStartsTheDeviceRide() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2; vehicleType = 1; postureFlag = 0 }.start()
        try {
            backend.rides.registerDevice(device.name, device.address, "SQB101").apply { boundUserId = userId; instanceId = 7 }
            client.connectDevice(RideDevice(device.address, device.name, null))
            withTimeout(10_000) { client.vehicleTypeFlow.first { it == 1 } }
            onMain { rideScreen.skipCalibrationAndStart() }
            awaitMain { controller.rideActivityFlow.value == RideState2.ACTIVE }
            withTimeout(10_000) { while (device.rideStatus != 1) kotlinx.coroutines.delay(50) }
        } finally {
            device.stop()
        }
    }

    /** Each ride of one visit to the riding screen is kept in the local ride history. */
    @Test
    fun everyRideOfOneScreenVisitIsKeptInTheRideHistory() = runBlocking {
        for (round in 1..2) {
            onMain { rideScreen.skipCalibrationAndStart() }
            awaitMain { controller.rideActivityFlow.value == RideState2.ACTIVE }
            ride(3)
            onMain { rideScreen.stopRide() }
            awaitMain { controller.rideActivityFlow.value != RideState2.ACTIVE && backend.rides.rides().size == round && backend.rides.rides().last().status == "finished" && rideScreen.uiState.value.saved }
        }
        val history = (component.rideRepositoryProvider.get() as com.valvivio.novuto.core.data.RideRepository).observeAllRides().first()
        assertEquals(2, history.size)
    }

    /** A fix whose speed leaps (a GPS glitch: 5.5 to 17 m/s in 2 s) is dropped by the ride's GPS filter: the finished ride's track leaves it out. */
    @Test
    fun aFixWhoseSpeedLeapsIsLeftOutOfTheFinishedTrack() = runBlocking {
        onMain { rideScreen.skipCalibrationAndStart() }
        awaitMain { controller.rideActivityFlow.value == RideState2.ACTIVE }
        (0 until 3).forEach { fix(it) }
        fix(3, speedMps = 17.0)
        (4 until 6).forEach { fix(it) }
        onMain { rideScreen.stopRide() }
        awaitMain { backend.rides.rides().singleOrNull()?.status == "finished" && rideScreen.uiState.value.saved }
        assertEquals("5", backend.rides.rides().single().finish!!["trackPointCount"]!!.jsonPrimitive.content)
    }

    /** GPS lost for 30 s (a tunnel) and back ~310 m up the road: the ride's GPS filter takes a far fix after a long gap, so the finished track and the distance go on past it. */
    @Test
    fun aFixFarUpTheRoadAfterAGpsGapKeepsTheTrackGoing() = runBlocking {
        onMain { rideScreen.skipCalibrationAndStart() }
        awaitMain { controller.rideActivityFlow.value == RideState2.ACTIVE }
        (0 until 3).forEach { fix(it) }
        // No fix for 30 s; the next comes 28 steps (~310 m) up the road, at riding speed over the gap.
        advance(30_000)
        (30 until 33).forEach { fix(it) }
        onMain { rideScreen.stopRide() }
        awaitMain { backend.rides.rides().singleOrNull()?.status == "finished" && rideScreen.uiState.value.saved }
        val finish = backend.rides.rides().single().finish!!
        assertEquals("6", finish["trackPointCount"]!!.jsonPrimitive.content)
        assertTrue(finish.toString(), finish["distanceM"]!!.jsonPrimitive.content.toInt() >= 340)
    }

    /** A ride ended before any fix came: the rider is told the ride could not be saved on the phone, and the server gets a finish with no track. */
    @Test
    fun aRideEndedBeforeAnyFixIsFinishedWithNoTrackAndNotSavedOnThePhone() = runBlocking {
        onMain { rideScreen.skipCalibrationAndStart() }
        awaitMain { controller.rideActivityFlow.value == RideState2.ACTIVE }
        val errors = java.util.concurrent.CopyOnWriteArrayList<String>()
        val watching = launch(Dispatchers.Unconfined) { rideScreen.uiState.collect { state -> state.error?.let(errors::add) } }
        // A second on (the app's clock runs ahead of the data layer's stamps), the rider ends the ride.
        advance(1_000)
        onMain { rideScreen.stopRide() }
        awaitMain { backend.rides.rides().singleOrNull()?.status == "finished" && rideScreen.uiState.value.saved }
        watching.cancel()
        assertEquals(listOf("保存骑行记录失败，请重试"), errors.distinct())
        val finish = backend.rides.rides().single().finish!!
        assertEquals("0", finish["trackPointCount"]!!.jsonPrimitive.content)
        assertEquals(null, finish["startLat"]?.jsonPrimitive?.contentOrNull)
        assertEquals(0, (component.rideRepositoryProvider.get() as com.valvivio.novuto.core.data.RideRepository).observeAllRides().first().size)
    }

    /** A bound device that is off keeps no ride from starting: it goes by GPS alone. */
    @Test
    fun withTheBoundDeviceOffTheRideGoesByGps() = runBlocking {
        (component.deviceStoreProvider.get() as DeviceStore).saveDevice(RideDevice("C4:4F:33:6A:10:FF", "SQB101_OFF"))
        onMain { rideScreen.skipCalibrationAndStart() }
        awaitMain { controller.rideActivityFlow.value == RideState2.ACTIVE }
        assertEquals(false, rideScreen.uiState.value.showSetupDialog)
    }

    @Test
    fun unbindingDuringAFlashTransferKeepsTheRide() = runBlocking {
        val device = newSensorDevice().apply { installationFlag = 2 }.start()
        try {
            client.connectDevice(RideDevice(device.address, device.name, null))
            controller.startRide(false, "free", null, false).getOrThrow()
            client.requestFlashStatus(1)
            assertEquals("Device Flash transfer is active", runCatching { controller.releaseRide() }.exceptionOrNull()?.message)
            assertEquals(RideState2.ACTIVE, controller.rideActivityFlow.value)
        } finally {
            device.stop()
        }
    }

    @Test
    fun unbindingFromThePageDropsTheRide() = runBlocking {
        // The page's ride.clearAfterUnbind, through the module the app registers.
        val page = app.bridge.handlers.getValue("ride") as app.webbridge.BridgeHandler
        suspend fun call(action: String) = (page.handle(action, "{}") as BridgeResult).code
        assertEquals(101, call("start"))
        controller.startRide(false, "free", null, false).getOrThrow()
        ride(3)
        // Route guidance, as if AMap had accepted a route, ends with the ride.
        rideScreen.embeddedRideNavigator.voiceCoordinator.guidanceActive = true
        assertEquals(0, call("clearAfterUnbind"))
        assertEquals(RideState2.IDLE, controller.rideActivityFlow.value)
        assertEquals(null, dao.currentSession())
        awaitMain { !rideScreen.embeddedRideNavigator.voiceCoordinator.guidanceActive }
        // The riding screen's next ride starts from nothing, not from the dropped one's figures.
        onMain { rideScreen.skipCalibrationAndStart() }
        awaitMain { controller.rideActivityFlow.value == RideState2.ACTIVE }
        assertEquals(0, tracker.state.value.distanceMeters)
    }

    /** Guided along a route, AMap speaks its prompts itself (inner voice): the app's voices give way, none speaks the prompt again. */
    @Test
    fun aNavigationPromptIsLeftToAMapsOwnVoice() = runBlocking {
        val navigator = rideScreen.embeddedRideNavigator
        // Signed in, the rider has agreed to the map SDKs' privacy terms; AMap takes the route.
        val store = component.authDataStoreProvider.get() as AuthDataStore
        store.saveSession(AuthSessionDto(accessToken = "a1", refreshToken = "r1", expiresIn = 3600, userId = 7), "13800000001")
        try {
            withTimeout(10_000) {
                while (navigator.naviListener == null) {
                    navigator.calculateRoute(LatLngPoint(30.0, 120.0), LatLngPoint(30.01, 120.0), emptyList())
                    delay(50)
                }
            }
        } finally {
            // The app's auth store outlives this test's app.
            store.clear()
        }
        navigator.naviListener!!.onGetNavigationText("前方200米右转")
        assertTrue(navigator.voiceCoordinator.lastPromptAtMillis > 0)
        assertEquals(Triple(null, null, 0L), Triple(navigator.pendingSpeech, navigator.tts, navigator.muteUntilMillis))
    }

    @Test
    fun ridePointsGoUpInBatchesOf500() = runBlocking {
        controller.startRide(false, "free", null, false).getOrThrow()
        ride(4)
        val rideId = backend.rides.rides().single().id
        repeat(497) { telemetry.enqueueRidePoint(rideId, "", "{\"seq\":$it}") }
        controller.flushTelemetry()
        assertEquals(0, dao.outboxCount())
        assertEquals(listOf(500, 1), backend.rides.telemetry().map { it.points.size })
        assertEquals("496", backend.rides.telemetry()[1].points.single()["seq"].toString())
        assertEquals(backend.rides.rides().single().telemetryRideId, backend.rides.telemetry()[0].rideId)
    }

    @Test
    fun liveStateAndNotificationFollowTheRide() = runBlocking {
        // The page follows the ride through the "liveRide" module of the app's bridge registry.
        val page = app.bridge.handlers["liveRide"] as LiveRideBridgeHandler
        assertEquals(0, page.handle("start", "{}").code)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        controller.startRide(false, "free", null, false).getOrThrow()
        awaitMain { notifications.allNotifications.size == 1 }
        assertEquals("ACTIVE", page.handle("getState", "{}").data!!.jsonObject["status"]!!.jsonPrimitive.content)
        ride(3)
        fun text() = notifications.allNotifications.singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        awaitMain { text() != "0.0 km/h" }
        // Paused, the ride stays live and its notification says so, standing at 0 km/h.
        assertTrue(controller.pauseRide().isSuccess)
        awaitMain { notifications.allNotifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TITLE) == "Ride paused" }
        assertEquals("0.0 km/h", text())
        assertEquals("true", page.handle("getState", "{}").data!!.jsonObject["active"]!!.jsonPrimitive.content)
        controller.submitFinishRide(finishRequest()) {}.getOrThrow()
        awaitMain { notifications.allNotifications.isEmpty() }
        assertEquals("false", page.handle("getState", "{}").data!!.jsonObject["active"]!!.jsonPrimitive.content)
        // The backend took the finish: the session is settled, not left waiting for the sync.
        assertEquals("FINISHED", page.handle("getState", "{}").data!!.jsonObject["status"]!!.jsonPrimitive.content)
        page.handle("stop", "{}")
        Unit
    }

    @Test
    fun aPausedRideKeepsTheKeepAliveServiceItsFinishReleases() = runBlocking {
        controller.startRide(false, "free", null, false).getOrThrow()
        ride(2)
        keepAliveIntents()
        // Paused, the ride is still live: the keep-alive service is asked to stay in the foreground.
        assertTrue(controller.pauseRide().isSuccess)
        val paused = keepAliveIntents()
        assertTrue(paused.isNotEmpty())
        assertEquals(listOf(RideKeepAliveForegroundService.ACTION_START), paused.map { it.action }.distinct())
        controller.submitFinishRide(finishRequest()) {}.getOrThrow()
        assertEquals(RideKeepAliveForegroundService.ACTION_RELEASE, keepAliveIntents().last().action)
    }

    @Test
    fun aPageThatStartsFollowingTwiceAndStopsLeavesNoNotification() = runBlocking {
        val page = app.bridge.handlers["liveRide"] as LiveRideBridgeHandler
        // The page starts following twice (say it loaded again), then stops.
        assertEquals(0, page.handle("start", "{}").code)
        assertEquals(0, page.handle("start", "{}").code)
        assertEquals(0, page.handle("stop", "{}").code)
        controller.startRide(false, "free", null, false).getOrThrow()
        val monitor = component.rideSessionMonitorProvider.get() as RideSessionMonitor
        awaitMain { monitor.liveState.value.status == DeviceState.ACTIVE }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertEquals("IDLE", page.handle("getState", "{}").data!!.jsonObject["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun aResumedRideIsShownAsRidingAgain() = runBlocking {
        controller.startRide(false, "free", null, false).getOrThrow()
        val monitor = component.rideSessionMonitorProvider.get() as RideSessionMonitor
        awaitMain { monitor.liveState.value.status == DeviceState.ACTIVE }
        val page = app.bridge.handlers["liveRide"] as LiveRideBridgeHandler
        // The page that starts following a running ride is answered with its state.
        assertEquals("ACTIVE", page.handle("start", "{}").data!!.jsonObject["status"]!!.jsonPrimitive.content)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun title() = notifications.allNotifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TITLE)
        assertTrue(controller.pauseRide().isSuccess)
        awaitMain { title() == "Ride paused" }
        // Resumed, the notification says the ride is running again.
        assertTrue(controller.resumeRide().isSuccess)
        awaitMain { title() == "Riding" }
        page.handle("stop", "{}")
        Unit
    }

    @Test
    fun aPageThatStopsFollowingARunningRideRemovesItsNotification() = runBlocking {
        val page = app.bridge.handlers["liveRide"] as LiveRideBridgeHandler
        assertEquals(0, page.handle("start", "{}").code)
        controller.startRide(false, "free", null, false).getOrThrow()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        awaitMain { notifications.allNotifications.size == 1 }
        // The ride still runs, but the page no longer follows it: the notification goes.
        assertEquals(0, page.handle("stop", "{}").code)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
        val monitor = component.rideSessionMonitorProvider.get() as RideSessionMonitor
        assertEquals(DeviceState.ACTIVE, monitor.liveState.value.status)
    }

    @Test
    fun anUnknownLiveRideActionIsRefused() = runBlocking {
        val page = app.bridge.handlers["liveRide"] as LiveRideBridgeHandler
        val answer = page.handle("pause", "{}")
        assertEquals(101 to "action not found", answer.code to answer.message)
    }

    /**
     * Job 28: the dashboard's view model, as hiltViewModel() builds it over the app's singletons, shows
     * the running ride's state and live speed; its finish ends the ride on the server and keeps it in
     * the local ride history.
     */
    @Test
    fun dashboardShowsTheLiveRideAndFinishesIt() = runBlocking {
        lateinit var dashboard: RideDashboardViewModel
        onMain {
            dashboard = ViewModelComponentImpl(component, null, SavedStateHandle())
                .hiltViewModelMap[RideDashboardViewModel::class.java]!!.get() as RideDashboardViewModel
        }
        controller.startRide(false, "free", null, false).getOrThrow()
        val rideId = backend.rides.rides().single().id
        ride(3)
        val speed = controller.metricsProvider.value.speedKmh.toFloat()
        assertTrue(speed > 0f)
        awaitMain { dashboard.state.value.sessionState == RideState2.ACTIVE && dashboard.state.value.speedKmh == speed }
        onMain { dashboard.finishRide(true) }
        awaitMain { dashboard.state.value.sessionState != RideState2.ACTIVE && !dashboard.state.value.isFinishing }
        assertEquals(null, dashboard.state.value.error)
        assertEquals("finished", backend.rides.ride(rideId)!!.status)
        val history = (component.rideRepositoryProvider.get() as com.valvivio.novuto.core.data.RideRepository).observeAllRides().first()
        assertEquals(1, history.size)
    }

    private fun onMain(block: () -> Unit) = InstrumentationRegistry.getInstrumentation().runOnMainSync(block)

    /** Runs the main looper until [done] holds: the coordinator collects on the main thread. */
    private fun awaitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
