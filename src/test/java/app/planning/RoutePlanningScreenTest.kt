package app.planning

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.api.CalibrationApi
import app.api.RideFinishApi
import app.api.TelemetryApi
import app.map.NaviCallback
import app.map.NaviLauncher
import app.map.RideRouteCalculator
import app.net.LambdaDispatcher
import app.net.NetworkConnectivityChecker
import app.ride.RideSoundPlayer
import app.ride.RideVibrationPlayer
import app.ride2.BleReconnectController
import app.ride2.FeedbackPlayer
import app.ride2.NetworkCheckerHolder
import app.ride2.RideFinishSyncScheduler
import app.ride2.RideFinishSyncer
import app.ride2.RideMotionTracker
import app.ride2.RideSessionController
import app.ride2.RideSessionManager3
import app.ride2.RotatingFileLogger
import app.ride2.SampleLogger
import app.ride2.SessionAction
import app.ride3.BleHeartbeatManager
import app.ride3.DeviceStorage
import app.ride3.FileLogSink
import app.ride3.FileLogger
import app.ride3.LogFileNaming
import app.ride4.OverlayController
import app.ride4.RideStatsController
import app.ride4.RideStatsHolder
import app.ride4.SheetController
import app.ride5.ChartHistory
import app.route.DispatchAction
import app.route.NavigationViewModel
import app.screens.screenTexts
import app.screens.settle
import app.screens.showScreen
import app.time.SystemTimeProvider
import bluetooth2.BluetoothConnection
import bluetooth2.RideBleManager
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.NaviLatLng
import com.valvivio.novuto.core.data.DataModule
import com.valvivio.novuto.core.data.RideRepository
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.File

/**
 * Job 29: route planning between two points, then guidance through AMap's navigation page, whose
 * callbacks (location changes, arrival) the test plays; the guided ride is stored in Room.
 */
@RunWith(RobolectricTestRunner::class)
class RoutePlanningScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The ride-stats chain NaviLauncher needs, built as the component builds it. */
    private fun launcher(): NaviLauncher {
        val clock = SystemTimeProvider()
        val logs = app.filesDir
        val tokenProvider = DataModule.provideAuthTokenProvider(AuthTokenHolder())
        val json = Json { LambdaDispatcher(0).invoke(this) }
        val retrofit = Retrofit.Builder().client(OkHttpClient()).baseUrl("http://localhost:9/app/")
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType())).build()
        val db = DataModule.provideDatabase(app)
        val dao = DataModule.provideTelemetryDao(db)
        val telemetry = DataModule.provideTelemetryRepository(dao, retrofit.create(TelemetryApi::class.java), json, clock, tokenProvider)
        val outbox = DataModule.provideRideFinishOutboxRepository(dao, json)
        val rideApi = retrofit.create(RideFinishApi::class.java)
        val deviceStore = DeviceStorage(app.getSharedPreferences("ride_ble", Context.MODE_PRIVATE))
        val scanner = BluetoothConnection(app.getSystemService(BluetoothManager::class.java).adapter)
        val connectionLog = FileLogSink(File(logs, "ble-connection.log"))
        val client = BleHeartbeatManager(
            RideBleManager(app, connectionLog), CoroutineScope(SupervisorJob() + Dispatchers.IO), deviceStore,
            FileLogger(File(logs, "ble-interactions.log")), connectionLog, LogFileNaming(File(logs, "ride-device-raw.log")), scanner
        )
        val timeSource = RideMotionTracker(clock)
        val notifier = FeedbackPlayer(app, timeSource)
        val flowLogger = RotatingFileLogger(File(logs, "ride-flow.log"))
        val network = NetworkCheckerHolder(NetworkConnectivityChecker(app))
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
        val controller = RideSessionController(
            dao, telemetry, outbox, rideApi, retrofit.create(CalibrationApi::class.java), client, deviceStore, notifier,
            BleReconnectController(client, deviceStore, notifier), RideSoundPlayer(app, timeSource), RideVibrationPlayer(app, timeSource),
            null, RideFinishSyncScheduler(WorkManager.getInstance(app)),
            RideFinishSyncer(outbox, telemetry, dao, rideApi, json, clock, flowLogger, network, tokenProvider),
            network, clock, ChartHistory(clock), flowLogger, SampleLogger(File(logs, "ride-gps.log")), SessionAction(app), SessionAction(app),
            scanner, null, null, null, tokenProvider
        )
        val overlay = OverlayController()
        val holder = RideStatsHolder(RideSessionManager3(controller, CoroutineScope(SupervisorJob() + Dispatchers.Default)))
        return NaviLauncher(RideStatsController(SheetController(app, overlay), holder, overlay))
    }

    @Test
    fun planAndGuideRide() {
        val repository = RideRepository(DataModule.provideDatabase(app))
        val launcher = launcher()
        val viewModel = NavigationViewModel(launcher, RideRouteCalculator(app), repository, SystemTimeProvider(), app)
        val screen = showScreen {
            RoutePlanningScreen(rememberNavController(), 31.2304, 121.4737, 31.2404, 121.4737, "外滩", null, viewModel)
        }
        // AMap's route service is out of reach here: planning ends with the code's own message.
        assertEquals(listOf("路线规划失败，请稍后重试", "我的位置", "重选", "骑行", "距离未知", "开始骑行"), screenTexts(screen))

        // The start button's action hands the planned ride to AMap's ride navigation page (the
        // screen is cleared first: its launch spinner never settles under a paused looper).
        screen.setContent {}
        DispatchAction(viewModel, 1).invoke()
        assertTrue(viewModel.state.value.isNavigating)

        // The page reports five fixes 0.001 degree (~111 m) apart, then the arrival.
        val callback = NaviCallback(launcher, launcher.rideStatsLifecycle.state.currentSessionId, viewModel, app)
        repeat(5) { step ->
            callback.onLocationChange(AMapNaviLocation().apply { coord = NaviLatLng(31.2304 + step * 0.001, 121.4737); speed = 20f })
        }
        callback.onArriveDestination(true)
        var saved: Long? = null
        for (i in 0 until 50) { settle(); saved = viewModel.state.value.rideSavedId; if (saved != null) break }
        val (ride, points) = runBlocking { repository.loadRide(saved!!)!! }
        assertEquals(5, points.size)
        assertTrue(ride.distanceMeters.toString(), ride.distanceMeters in 440..450)
        assertEquals(false, viewModel.state.value.isNavigating)
    }
}
