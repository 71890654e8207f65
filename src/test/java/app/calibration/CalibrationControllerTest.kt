package app.calibration

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import app.api.CalibrationApi
import app.net.AuthTokenInterceptor
import app.net.LambdaDispatcher
import app.ride3.BleHeartbeatManager
import app.ride3.DeviceStorage
import app.ride3.FileLogSink
import app.ride3.FileLogger
import app.ride3.LogFileNaming
import bluetooth2.RideBleManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import app.ride3.RideDevice
import calibration.AutoConfirmController
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.core.data.DataModule_ProvideAuthTokenProviderFactory
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.backend.BackendStub

/** Job 19: the installation calibration's state machine, the device's result and the uploaded status. */
@RunWith(RobolectricTestRunner::class)
class CalibrationControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val backend = BackendStub().start()
    private val holder = AuthTokenHolder()
    private val sent = mutableListOf<Unit>()
    private var timedOut = 0
    private var failed = 0
    private lateinit var controller: CalibrationController

    @Before
    fun setUp() {
        System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        val user = backend.accounts.createUser(phone = "13800000000", password = "pass1234")
        backend.rides.registerDevice("NV-0001", "C4:4F:33:6A:10:01", "SQB101").boundUserId = user.id
        val login = OkHttpClient().newCall(
            Request.Builder().url(backend.baseUrl() + "api/user/auth/pwd/login")
                .post("""{"account":"13800000000","password":"pass1234"}""".toRequestBody("application/json".toMediaType()))
                .build(),
        ).execute().body!!.string()
        holder.update(Json.parseToJsonElement(login).jsonObject["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content)
        // The bound device, as the bind stored it; the uploader and its API as SwitchingProvider builds them.
        val store = DeviceStorage(app.getSharedPreferences("ride_ble", Context.MODE_PRIVATE))
        store.saveDevice(RideDevice("C4:4F:33:6A:10:01", "NV-0001"))
        val http = OkHttpClient.Builder()
            .addInterceptor(AuthTokenInterceptor(DataModule_ProvideAuthTokenProviderFactory.provideAuthTokenProvider(holder)))
            .build()
        val api = Retrofit.Builder().client(http).baseUrl(BuildConfig.apiBaseUrl())
            .addConverterFactory(Json { LambdaDispatcher(0).invoke(this) }.asConverterFactory("application/json".toMediaType()))
            .build().create(CalibrationApi::class.java)
        val logger = FileLogSink(File(app.filesDir, "ble-connection.log"))
        val client = BleHeartbeatManager(
            RideBleManager(app, logger), CoroutineScope(SupervisorJob() + Dispatchers.IO), store,
            FileLogger(File(app.filesDir, "ble-interactions.log")), logger,
            LogFileNaming(File(app.filesDir, "ride-device-raw.log")), null,
        )
        val uploader = CalibrationStatusUploader(client, store, api)
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Built as CalibratingActivity builds it: the confirm uploads the status.
        val readyCheck: suspend () -> Any? = { uploader.uploadCalibrationStatus() }
        val send: suspend () -> Unit = { sent += Unit }
        controller = AutoConfirmController(screen.lifecycleScope, readyCheck, { timedOut++ }, { failed++ }, send)
    }

    @After
    fun tearDown() {
        backend.stop()
        System.clearProperty(BuildConfig.BACKEND_URL_PROPERTY)
    }

    private fun idleUntil(state: CalibrationState) {
        val end = System.currentTimeMillis() + 10_000
        while (controller.state.value != state && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(state, controller.state.value)
    }

    /** A steady sensor frame, then the one-second hold and the five-second countdown. */
    private fun holdSteady() {
        val before = sent.size
        controller.onSensorUpdate(true, false, true, 0, 0)
        assertEquals(CalibrationState.SUCCESS_FEEDBACK, controller.state.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(CalibrationState.GYRO_CALIBRATING, controller.state.value)
        assertEquals(before + 1, sent.size)
    }

    /** The user's confirm button (ActionClickListener mode 3). */
    private fun confirm() {
        controller.state.value = CalibrationState.CONFIRMING
        controller.feedbackJob = controller.scope.launch { ConfirmCalibrationTask(controller).run() }
    }

    @Test
    fun steadyDeviceCalibratesAndTheConfirmUploadsTheStatus() {
        holdSteady()
        controller.onInstallationFlag(1)
        assertEquals(CalibrationState.GYRO_CALIBRATING, controller.state.value)
        controller.onInstallationFlag(2)
        assertEquals(CalibrationState.READY_FOR_CONFIRMATION, controller.state.value)

        confirm()
        idleUntil(CalibrationState.CONFIRMED)
        assertEquals(2, backend.rides.device("NV-0001")!!.mountFlag)
        assertEquals(0, failed)
    }

    @Test
    fun deviceDropToZeroTimesOutAndARejectedUploadReturnsToConfirmation() {
        holdSteady()
        controller.onInstallationFlag(1)
        controller.onInstallationFlag(0)
        assertEquals(CalibrationState.TIMED_OUT, controller.state.value)
        controller.onInstallationFlag(0)
        assertEquals(1, timedOut)

        // Retried: the device succeeds, but the server refuses the status (device bound elsewhere).
        controller.setState(CalibrationState.CALIBRATING)
        controller.suppressed = false
        holdSteady()
        controller.onInstallationFlag(2)
        backend.rides.device("NV-0001")!!.boundUserId = -1
        confirm()
        idleUntil(CalibrationState.READY_FOR_CONFIRMATION)
        assertEquals(1, failed)
        assertNull(backend.rides.device("NV-0001")!!.mountFlag)
    }

    @Test
    fun sensorGatesHoldTheCountdown() {
        // Bright light outranks an obstruction; an obstruction alone shows as such.
        controller.onSensorUpdate(true, true, false, 0, 0)
        assertEquals(CalibrationState.BRIGHT_LIGHT, controller.state.value)
        controller.onSensorUpdate(true, true, true, 0, 0)
        assertEquals(CalibrationState.OBSTRUCTED, controller.state.value)
        // A third still frame in a row is unstable and drops the feedback back to calibrating.
        controller.onSensorUpdate(true, false, true, 0, 0)
        controller.onSensorUpdate(false, false, true, 0, 0)
        controller.onSensorUpdate(false, false, true, 0, 0)
        assertEquals(CalibrationState.SUCCESS_FEEDBACK, controller.state.value)
        controller.onSensorUpdate(false, false, true, 0, 0)
        assertEquals(CalibrationState.CALIBRATING, controller.state.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals(0, sent.size)
    }
}
