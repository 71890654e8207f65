package com.valvivio.novuto.core.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.calibration.BlePermissionRequester
import app.net.AuthTokenInterceptor
import app.net.LambdaDispatcher
import app.ota.OtaContext
import app.ota.OtaUpgradeManager
import app.ota.PlaceholderMessage
import app.ride2.TelemetrySyncManager
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionState
import app.ride3.DeviceStorage
import app.ride3.FileLogSink
import app.ride3.FileLogger
import app.ride3.LogFileNaming
import app.ride3.RotatingFileLogger
import bluetooth2.BluetoothConnection
import bluetooth2.RideBleManager
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import com.valvivio.novuto.core.bridge.BridgeResult
import com.valvivio.novuto.core.data.AuthTokenSourceImpl
import com.valvivio.novuto.core.data.DataModule
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import stubs.backend.BackendStub
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The link's objects built as app/login/SwitchingProvider builds them (ids 5-12, 14, 17-20, 21-24,
 * 34, 43, 46), same constructor arguments, until the app's component compiles and can hand them out.
 */
class LinkObjects(grant: Boolean = true) {
    val context: Application = ApplicationProvider.getApplicationContext()
    val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    private val logDir = context.getExternalFilesDir("logs") ?: context.filesDir
    val connectionLogger = FileLogSink(File(logDir, "ble-connection.log"))
    val interactionLogger = FileLogger(File(logDir, "ble-interactions.log"))
    val deviceStore = DeviceStorage(context.getSharedPreferences("ride_ble", Context.MODE_PRIVATE))

    init {
        shadowOf(adapter).setEnabled(true)
        if (grant) shadowOf(context).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }

    val transport = RideBleManager(context, connectionLogger)
    val scanner = BluetoothConnection(adapter)
    val client = BleHeartbeatManager(
        transport, CoroutineScope(SupervisorJob() + Dispatchers.IO), deviceStore, interactionLogger, connectionLogger,
        LogFileNaming(File(logDir, "ride-device-raw.log")), scanner,
    )
    val otaLog = File(logDir, "ota-upgrade.log")
    val ota = OtaUpgradeManager(transport, PlaceholderMessage(), CoroutineScope(SupervisorJob() + Dispatchers.IO), RotatingFileLogger(otaLog))

    /** Id 5; flashSync is the parameter the flash helper added (SwitchingProvider passes id 89 once the lead wires it). */
    fun bridge(flashSync: TelemetrySyncManager? = null) = RideBleBridgeHandler(
        scanner, client, deviceStore, permissionRequester = BlePermissionRequester(context), connectionLogger = connectionLogger,
        otaUpgradeManager = ota, firmwareDownloader = OtaContext(context), otaUpgradeLogger = RotatingFileLogger(otaLog),
        interactionLogger = interactionLogger, flashSync = flashSync,
    )

    /** The H5 page's call ble.<action>(params). */
    fun call(bridge: RideBleBridgeHandler, action: String, params: String = "{}") =
        runBlocking { bridge.handle(action, params) as BridgeResult }

    fun awaitState(state: ConnectionState, ms: Long = 15_000) =
        runBlocking { withTimeout(ms) { client.connectionStateFlow.first { it == state } } }

    // The backend side: database (id 43) and Retrofit (ids 21, 34, 46) with the signed-in user's token (id 24).
    val database by lazy { DataModule.provideDatabase(context) }
    val tokens = AuthTokenHolder()
    val json = Json { LambdaDispatcher(0).invoke(this) }
    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .client(OkHttpClient.Builder().addInterceptor(AuthTokenInterceptor(AuthTokenSourceImpl(tokens))).build())
            .baseUrl(BuildConfig.apiBaseUrl())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    /** Points the app at [backend] and signs a user in, leaving the token where login leaves it (id 24). */
    fun signIn(backend: BackendStub) {
        System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        backend.accounts.createUser(phone = "13800138000", password = "Passw0rd1")
        val body = """{"account":"13800138000","password":"Passw0rd1"}""".toRequestBody("application/json".toMediaType())
        val reply = OkHttpClient().newCall(Request.Builder().url(backend.baseUrl() + "api/user/auth/pwd/login").post(body).build())
            .execute().use { it.body!!.string() }
        tokens.update(Json.parseToJsonElement(reply).jsonObject["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content)
    }
}
