package com.valvivio.novuto.core.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import app.webbridge.H5_ASSET_ORIGIN
import app.webbridge.attach
import com.valvivio.novuto.core.bridge.WebBridge
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonObject
import androidx.test.core.app.ApplicationProvider
import app.login.SingletonComponentImpl
import app.ota.OtaUpgradeManager
import app.ride3.BleHeartbeatManager
import app.ride3.ConnectionTrigger
import app.ride3.BleClient
import app.ride3.ConnectionState
import app.ride3.DeviceStorage
import app.ride3.RideDevice
import app.ride2.RideHeartbeat
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import bluetooth2.BluetoothConnection
import bluetooth2.RideBleManager
import com.valvivio.novuto.NovutoApplication
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import com.valvivio.novuto.core.bridge.BridgeResult
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendStub

/**
 * The link's objects as the program reaches them: singletons of the component NovutoApplication
 * builds, and the page's "ble" module from the app's bridge registry. [component] other than the
 * app's stands for a new process over the same storage.
 */
class LinkObjects(
    grant: Boolean = true,
    val component: SingletonComponentImpl =
        ApplicationProvider.getApplicationContext<NovutoApplication>().generatedComponent() as SingletonComponentImpl,
) {
    val context: NovutoApplication = ApplicationProvider.getApplicationContext()
    val adapter = context.getSystemService(BluetoothManager::class.java).adapter

    init {
        if (grant) shadowOf(context).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // The app built its transport at start-up; Bluetooth comes on as the system tells it.
        if (!adapter.isEnabled) {
            shadowOf(adapter).setEnabled(true)
            context.sendBroadcast(
                Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON),
            )
        }
        val transport = component.bleTransportProvider.get() as RideBleManager
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        else runBlocking { withTimeout(5_000) { transport.bluetoothEnabledFlow.first { it } } }
    }

    val scanner = component.bleScannerProvider.get() as BluetoothConnection
    val client = component.bleClientProvider.get() as BleHeartbeatManager
    val deviceStore = component.deviceStoreProvider.get() as DeviceStorage
    val ota = component.otaUpgradeManagerProvider.get() as OtaUpgradeManager

    /** The page's "ble" module: what NovutoApplication registered on the tabs' registries. */
    val bridge: RideBleBridgeHandler =
        if (component === context.generatedComponent()) context.bridge.handlers["ble"] as RideBleBridgeHandler
        else component.rideBleBridgeHandlerProvider.get() as RideBleBridgeHandler

    /** The H5 page's call ble.<action>(params). */
    fun call(action: String, params: String = "{}") = runBlocking { bridge.handle(action, params) as BridgeResult }

    /** What native code ran in the home tab's page (app.bridge, attached as the shell attaches it): results and events. */
    val scripts = CopyOnWriteArrayList<String>()
    /** The page's WebView, held as a screen's view tree holds it: the bridge keeps only a weak reference. */
    private lateinit var webView: WebView
    private val page: WebBridge by lazy {
        lateinit var page: WebBridge
        getInstrumentation().runOnMainSync {
            webView = object : WebView(context) {
                override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script }
            }
            page = context.bridge.attach(webView, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate), true)
            page.currentUrl = "$H5_ASSET_ORIGIN/#/device"
        }
        page
    }

    /** The page's window.NovutoNative.call("ble", action, params): the result its callback gets. */
    fun pageCall(action: String, params: String = "{}"): JsonObject {
        val id = "cb${scripts.size}-$action"
        page.call("ble", action, params, id)
        val marker = "window.NovutoBridge.__resolve('$id', "
        return runBlocking {
            withTimeout(20_000) {
                while (scripts.none { it.contains(marker) }) delay(10)
                Json.parseToJsonElement(scripts.first { it.contains(marker) }.substringAfter(marker).removeSuffix(")")).jsonObject
            }
        }
    }

    /** Opens the page, so it hears the events from now on. */
    fun openPage() { page }

    /** The payloads of the page's event [name] so far. */
    fun pageEvents(name: String): List<JsonObject> = scripts.map { it.substringAfter("__emit(\"$name\", ", "") }
        .filter { it.isNotEmpty() }.map { Json.parseToJsonElement(it.removeSuffix(")")).jsonObject }

    fun awaitState(state: ConnectionState, ms: Long = 15_000) =
        runBlocking { withTimeout(ms) { client.connectionStateFlow.first { it == state } } }

    /**
     * What a later start finds: this process ended signed in with [device] saved (its heartbeat with it),
     * and the session has since expired. Returns the session's store.
     */
    fun endSignedInWithTheSessionExpired(device: stubs.device.SensorDevice): AuthDataStore {
        (component.deviceSessionBinderProvider.get() as RideHeartbeat).heartbeatJob?.cancel()
        val store = component.authDataStoreProvider.get() as AuthDataStore
        runBlocking { store.saveSession(AuthSessionDto(accessToken = "a-old", refreshToken = "r1", expiresIn = 1, userId = 7), "13800000000") }
        deviceStore.saveDevice(RideDevice(device.address, device.name))
        Thread.sleep(1_100)
        return store
    }

    /** Signs a user in at [backend] (the app's URL, set before the app started), leaving the token where login leaves it (id 24). */
    fun signIn(backend: BackendStub) {
        // Robolectric's default network has no capabilities: the device is made online.
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, online)
        // The DataStore outlives a test in this JVM: no session of another test.
        runBlocking { (component.authDataStoreProvider.get() as AuthDataStore).clear() }
        backend.accounts.createUser(phone = "13800138000", password = "Passw0rd1")
        val body = """{"account":"13800138000","password":"Passw0rd1"}""".toRequestBody("application/json".toMediaType())
        val reply = OkHttpClient().newCall(Request.Builder().url(backend.baseUrl() + "api/user/auth/pwd/login").post(body).build())
            .execute().use { it.body!!.string() }
        (component.authTokenHolderProvider.get() as AuthTokenHolder)
            .update(Json.parseToJsonElement(reply).jsonObject["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content)
    }
}

private var devices = 0

/**
 * Disconnects as the rider does on the device's page, so that no reconnect outlives the test: the app
 * of an earlier test lives on in this JVM, and a reconnect of it that opens Bluetooth while the next
 * test's app is being created deadlocks with it (each waits for the lock the other holds).
 */
fun BleClient.hangUp() = runBlocking { disconnectDevice(ConnectionTrigger.DEVICE_DETAIL_BUTTON) }

/**
 * A device stand-in with a new address: the app of an earlier test in this JVM (its BLE client lives
 * on, and reconnects a dropped link) cannot take it.
 */
fun newSensorDevice() = stubs.device.SensorDevice(address = "C4:4F:33:6A:20:%02X".format(++devices))
