/*
 * Runs a posture calibration end to end against a backend started in the test and a simulated
 * sensor device, over the real BLE client and a Retrofit API, and checks what is kept afterwards.
 * setUp points the build's backend URL at that backend, signs a user in by password for an access
 * token, binds the device to that user, wires the BLE manager, the authorized HTTP client, the
 * database-backed repository and the recovery store into PostureCalibrationSync, and waits for the
 * device to connect. calibrate starts the recovery, waits for the device's running flag, lets the
 * device finish and returns whichever outcome the sync reports first. The tests vary the device's
 * binding and whether it answers, then check local storage, the recovery record and the backend's
 * calibration flag.
 */
package posture.calibration

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.api.CalibrationApi
import app.net.AuthTokenInterceptor
import app.net.LambdaDispatcher
import app.ride2.CalibrationController
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import app.ride3.DeviceStorage
import app.ride3.FileLogSink
import app.ride3.FileLogger
import app.ride3.LogFileNaming
import app.ride3.RideDevice
import bluetooth2.BluetoothConnection
import bluetooth2.RideBleManager
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.core.data.DataModule_ProvideAuthTokenProviderFactory
import com.valvivio.novuto.core.data.DataModule_ProvideDatabaseFactory
import com.valvivio.novuto.core.data.DataModule_ProvidePostureCalibrationDaoFactory
import com.valvivio.novuto.core.data.DataModule_ProvidePostureCalibrationRepositoryFactory
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore
import com.valvivio.novuto.core.data.calibration.PostureCalibrationRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.backend.BackendStub
import stubs.device.SensorDevice

/** Job 20's error path: a posture calibration the backend refuses is not stored (the screen test runs the job). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class PostureCalibrationSyncTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own backend, device and
     * recovery store from these initializers.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val backend = BackendStub().start()
    private val device = SensorDevice()
    private val holder = AuthTokenHolder()
    private val recovery = CalibrationRecoveryStore(app)
    private lateinit var repository: PostureCalibrationRepository
    private lateinit var sync: PostureCalibrationSync
    private lateinit var client: BleHeartbeatManager
    /**
     * Set in setUp; a test binds the device to userId + 1 to make the backend refuse the status.
     */
    private var userId = 0L

    @Before
    fun setUp() {
        // Set before the API client below is built and cleared in tearDown, so no later test
        // reaches this backend's address.
        System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        // Bluetooth is switched on in Robolectric's adapter before the client tries to connect.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        device.start()
        userId = backend.accounts.createUser(phone = "13800000000", password = "pass1234").id
        // Bound to the new user, so the backend accepts this device's reports until a test rebinds
        // it.
        backend.rides.registerDevice(device.name, device.address, "SQB101").boundUserId = userId
        // A synchronous password login with plain OkHttp; body!! fails setUp outright if the
        // response has no body.
        val login = OkHttpClient().newCall(
            Request.Builder().url(backend.baseUrl() + "api/user/auth/pwd/login")
                .post("""{"account":"13800000000","password":"pass1234"}""".toRequestBody("application/json".toMediaType()))
                .build(),
        ).execute().body!!.string()
        // The token read from data.accessToken goes into holder, which the interceptor reads
        // through the token provider on each API call.
        holder.update(Json.parseToJsonElement(login).jsonObject["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content)

        // Built as SwitchingProvider builds them (ids 7, 10, 50, 57 to 61).
        val logger = FileLogSink(File(app.filesDir, "ble-connection.log"))
        // This one store is handed to the client, the sync and the controller, so all three see
        // the same device state.
        val store = DeviceStorage(app.getSharedPreferences("ride_ble", Context.MODE_PRIVATE))
        client = BleHeartbeatManager(
            RideBleManager(app, logger), CoroutineScope(SupervisorJob() + Dispatchers.IO), store,
            FileLogger(File(app.filesDir, "ble-interactions.log")), logger,
            LogFileNaming(File(app.filesDir, "ride-device-raw.log")),
            BluetoothConnection(app.getSystemService(BluetoothManager::class.java).adapter),
        )
        // Every request made through api passes this interceptor and so carries the signed-in
        // user's token.
        val http = OkHttpClient.Builder()
            .addInterceptor(AuthTokenInterceptor(DataModule_ProvideAuthTokenProviderFactory.provideAuthTokenProvider(holder)))
            .build()
        val api = Retrofit.Builder().client(http).baseUrl(BuildConfig.apiBaseUrl())
            .addConverterFactory(Json { LambdaDispatcher(0).invoke(this) }.asConverterFactory("application/json".toMediaType()))
            .build().create(CalibrationApi::class.java)
        repository = DataModule_ProvidePostureCalibrationRepositoryFactory.providePostureCalibrationRepository(
            DataModule_ProvidePostureCalibrationDaoFactory.providePostureCalibrationDao(DataModule_ProvideDatabaseFactory.provideDatabase(app)),
        )
        // Sync and controller share client and store with the connection made just below.
        sync = PostureCalibrationSync(client, store, repository, api, recovery, CalibrationController(client, store))
        runBlocking {
            client.connectDevice(RideDevice(device.address, device.name))
            // Waits at most 20 seconds for CONNECTED; otherwise the timeout throws and setUp
            // fails.
            withTimeout(20_000) { client.connectionStateFlow.first { it == ConnectionState.CONNECTED } }
        }
    }

    @After
    fun tearDown() {
        // Stops device and backend, and clears the URL property set in setUp.
        device.stop()
        backend.stop()
        System.clearProperty(BuildConfig.BACKEND_URL_PROPERTY)
    }

    /**
     * Starts the calibration, lets the rider hold the posture, and returns what the sync reported;
     * [whileRunning] runs once the device reports it running (an unanswered stop waits out its write).
     */
    private fun calibrate(whileRunning: suspend () -> Unit = {}): String = runBlocking {
        // Bounds the whole run to 40 seconds, including whatever whileRunning does.
        withTimeout(40_000) {
            // Both listeners are created before the calibration starts; success maps to the fixed
            // text "synced", error yields the sync's message.
            val success = async { sync.success.first(); "synced" }
            val error = async { sync.error.first() }
            // getOrThrow fails the test at once if the start itself fails.
            sync.startCalibrationRecovery().getOrThrow()
            assertNotNull(recovery.current())
            // The device reports the calibration running (flag 1), then the rider holds still.
            client.postureFlag.first { it == 1 }
            // Runs while the device reports flag 1, before it finishes the calibration.
            whileRunning()
            device.completePostureCalibration()
            // Polls every 20 ms until either listener finishes, awaits that one and cancels both,
            // so the other never outlives the call.
            while (!success.isCompleted && !error.isCompleted) kotlinx.coroutines.delay(20)
            (if (success.isCompleted) success else error).await().also { success.cancel(); error.cancel() }
        }
    }

    @Test
    fun rejectedSyncStoresNothingAndKeepsTheRecovery() {
        // The server refuses the status: the device is bound to another account by now.
        backend.rides.device(device.name)!!.boundUserId = userId + 1
        // The refusal comes back as the sync's error message, not as a success.
        assertEquals("姿势校准状态上报失败，请重试", calibrate())
        // Nothing is stored locally, the recovery stays for a retry, and the backend never got a
        // calibration flag.
        assertFalse(runBlocking { repository.isCompleted(device.name) })
        assertNotNull(recovery.current())
        assertNull(backend.rides.device(device.name)!!.calibFlag)
    }

    @Test
    fun aStopTheDeviceNeverTakesKeepsTheCalibrationToSync() {
        val synced = calibrate {
            // The device is out of reach with its link up: the stop (0xB8) is never answered.
            device.answering = false
            // With no answer the stop fails, yet the recovery stays and the device still reports
            // flag 1.
            assertTrue(sync.stopCalibrationRecovery().isFailure)
            assertNotNull(recovery.current())
            assertEquals(1, device.postureFlag)
            // Answering again before calibrate finishes the calibration, so its result can reach
            // the sync.
            device.answering = true
        }
        // Still armed, the rider's finished calibration is synced all the same.
        assertEquals("synced", synced)
        // The finished calibration reaches the backend as flag 2, is stored locally, and the
        // recovery is cleared.
        assertEquals(2, backend.rides.device(device.name)!!.calibFlag)
        assertTrue(runBlocking { repository.isCompleted(device.name) })
        assertNull(recovery.current())
    }
}
