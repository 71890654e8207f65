package com.valvivio.novuto.ble

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import app.api.CalibrationApi
import app.calibration.BindAccessPolicy
import app.calibration.BlePermissionRequester
import app.calibration.DeviceViewHolder
import app.net.AuthTokenInterceptor
import app.net.LambdaDispatcher
import app.ride3.BleHeartbeatManager
import app.ride3.DeviceStorage
import app.ride3.FileLogSink
import app.ride3.FileLogger
import app.ride3.LogFileNaming
import bluetooth2.BluetoothConnection
import bluetooth2.RideBleManager
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.core.data.DataModule_ProvideAuthTokenProviderFactory
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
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
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.backend.BackendStub
import stubs.device.SensorDevice

/** Job 16: binding the device by scan and by QR code, from the connection type screen to MainActivity. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ConnectionTypeActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val backend = BackendStub().start()
    private val device = SensorDevice()
    private val holder = AuthTokenHolder()

    @Before
    fun setUp() {
        System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        device.start()
        backend.rides.registerDevice("NV-0001", device.address, "SQB101")
        // The user is signed in: the token the backend gave at login is in the app's holder.
        backend.accounts.createUser(phone = "13800000000", password = "pass1234")
        val login = OkHttpClient().newCall(
            Request.Builder().url(backend.baseUrl() + "api/user/auth/pwd/login")
                .post("""{"account":"13800000000","password":"pass1234"}""".toRequestBody("application/json".toMediaType()))
                .build(),
        ).execute().body!!.string()
        val data = Json.parseToJsonElement(login).jsonObject["data"]!!.jsonObject
        // Stored as the login stores it (the DataStore outlives a test in this JVM: overwritten here).
        val session = AuthSessionDto(accessToken = data["accessToken"]!!.jsonPrimitive.content, userId = data["userId"]!!.jsonPrimitive.content.toLong())
        runBlocking { AuthDataStore(app, holder).saveSession(session, "13800000000") }
    }

    @After
    fun tearDown() {
        device.stop()
        backend.stop()
        System.clearProperty(BuildConfig.BACKEND_URL_PROPERTY)
    }

    /** A screen with the objects SwitchingProvider gives it (ids 6, 7, 9, 14, 28, 50). */
    private fun <A : android.app.Activity> launch(type: Class<A>, intent: Intent? = null): A {
        var activity: A? = null
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            val controller = Robolectric.buildActivity(type, intent)
            // After the app's own injection, which runs first, when the context is available.
            (controller.get() as androidx.activity.ComponentActivity).addOnContextAvailableListener { inject(controller.get()) }
            activity = controller.setup().get()
        }
        return activity!!
    }

    private fun inject(activity: android.app.Activity) {
        val logs = app.filesDir
        val connectionLogger = FileLogSink(File(logs, "ble-connection.log"))
        val scanner = BluetoothConnection(app.getSystemService(BluetoothManager::class.java).adapter)
        val client = BleHeartbeatManager(
            RideBleManager(app, connectionLogger), CoroutineScope(SupervisorJob() + Dispatchers.IO),
            DeviceStorage(app.getSharedPreferences("ride_ble", Context.MODE_PRIVATE)),
            FileLogger(File(logs, "ble-interactions.log")), connectionLogger,
            LogFileNaming(File(logs, "ride-device-raw.log")), scanner,
        )
        val http = OkHttpClient.Builder()
            .addInterceptor(AuthTokenInterceptor(DataModule_ProvideAuthTokenProviderFactory.provideAuthTokenProvider(holder)))
            .build()
        val json = Json { LambdaDispatcher(0).invoke(this) }
        val api = Retrofit.Builder().client(http).baseUrl(BuildConfig.apiBaseUrl())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build().create(CalibrationApi::class.java)
        when (activity) {
            is ConnectionTypeActivity -> {
                activity.client = client
                activity.blePermissionRequester = BlePermissionRequester(app)
                activity.deviceApi = api
                activity.authDataStore = AuthDataStore(app, holder)
            }
            is ScanBleActivity -> {
                activity.client = client
                activity.scanner = scanner
                activity.blePermissionRequester = BlePermissionRequester(app)
                activity.deviceApi = api
                activity.authDataStore = AuthDataStore(app, holder)
                activity.connectionLogger = connectionLogger
            }
        }
    }

    private fun <T : Any> await(what: String, block: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            InstrumentationRegistry.getInstrumentation().waitForIdleSync()
            block()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Taps the QR button and plays the camera: the scanner reads [code]. */
    private fun scan(activity: ConnectionTypeActivity, code: String) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            activity.findViewById<View>(com.valvivio.novuto.R.id.qrButton).performClick()
        }
        val qr = await("the QR screen") { shadowOf(app).nextStartedActivity }
        assertEquals(QrScanActivity::class.java.name, qr.component?.className)
        await("the pending scan") { synchronized(BindAccessPolicy.lock) { BindAccessPolicy.pendingScan } }.complete(code)
    }

    @Test
    fun qrCodeBindsTheDeviceAndOpensItsPage() {
        val activity = launch(ConnectionTypeActivity::class.java)
        scan(activity, "sample://device/NV-0001")

        val main: Intent = await("MainActivity") { shadowOf(app).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("/device/NV-0001?autoCalibrate=1", main.getStringExtra("h5_hash_route"))
        assertEquals(backend.accounts.userByPhone("13800000000")!!.id, backend.rides.device("NV-0001")!!.boundUserId)
        assertEquals(true, device.connected)
    }

    @Test
    fun scannedDeviceIsBoundAndOpensItsPage() {
        backend.rides.registerDevice(device.name, device.address, "SQB101")
        val connectionType = launch(ConnectionTypeActivity::class.java)
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            connectionType.findViewById<View>(com.valvivio.novuto.R.id.bleButton).performClick()
        }
        val scan = await("the scan screen") { shadowOf(app).nextStartedActivity }
        assertEquals(ScanBleActivity::class.java.name, scan.component?.className)
        val activity = launch(ScanBleActivity::class.java, scan)

        // The stand-in advertises; its row offers the bind button, which the user taps.
        val row = await("the device row") {
            (activity.findViewById<RecyclerView>(com.valvivio.novuto.R.id.deviceList)
                .findViewHolderForAdapterPosition(0) as DeviceViewHolder?)?.takeIf { it.bindButton.isShown }
        }
        assertEquals(device.address, row.nameView.text.toString())
        InstrumentationRegistry.getInstrumentation().runOnMainSync { row.bindButton.performClick() }

        val main: Intent = await("MainActivity") { shadowOf(app).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("/device/" + Uri.encode(device.address) + "?autoCalibrate=1", main.getStringExtra("h5_hash_route"))
        assertEquals(backend.accounts.userByPhone("13800000000")!!.id, backend.rides.device(device.name)!!.boundUserId)
    }

    @Test
    fun qrCodeOfNoDeviceShowsInvalidCodeAndBindsNothing() {
        val activity = launch(ConnectionTypeActivity::class.java)
        scan(activity, "sample://device/SOMETHING-ELSE")

        val dialog: AlertDialog = await("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(activity.getString(com.valvivio.novuto.R.string.bind_qr_invalid_message), shadowOf(dialog).message.toString())
        assertNull(backend.rides.device("NV-0001")!!.boundUserId)
        assertFalse(backend.requests.any { it == "POST /app/api/device/bind" })
        assertFalse(device.connected)
    }

    @Test
    fun qrCodeOfADeviceBoundToAnotherAccountIsRefusedBeforeConnecting() {
        backend.rides.device("NV-0001")!!.boundUserId = backend.accounts.createUser(phone = "13900000000").id
        val activity = launch(ConnectionTypeActivity::class.java)
        scan(activity, "NV-0001")

        val dialog: AlertDialog = await("the bound-elsewhere prompt") { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(activity.getString(com.valvivio.novuto.R.string.ble_prompt_message), shadowOf(dialog).message.toString())
        assertFalse(backend.requests.any { it == "POST /app/api/device/bind" })
        assertFalse(device.connected)
    }
}
