package com.valvivio.novuto.core.bridge

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.WebView
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import app.bridge.NativeBridgeHandler
import app.bridge.RequestCoalescer
import app.bridge3.AppBridgeHandler
import app.bridge3.AppTab
import app.bridge3.MainViewModel
import app.bridge3.RideRouteNavigation
import app.bridge3.observeShellEvents
import app.geo.CoordConverter
import app.imagepicker.MediaActionHandler
import app.map.LatLngPoint
import app.wechat.WeChatShareBridge
import app.login.SingletonComponentImpl
import app.login.ViewModelComponentImpl
import app.net.NetworkConnectivityChecker
import app.ride3.DeviceStore
import app.ride3.RideDevice
import app.web.AssetRouter
import app.web.LocalAssetHandler
import app.web.PathRoute
import app.webbridge.AppInfoBridgeHandler
import app.webbridge.BridgeRegistry
import app.webbridge.BridgeWebViewClient
import app.webbridge.NATIVE_BRIDGE_NAME
import app.webbridge.StorageBridgeHandler
import app.webbridge.attach
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.NovutoApplication
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import com.valvivio.novuto.location.LocationPermissionActivity
import com.valvivio.novuto.location.LocationSettingsActivity
import com.valvivio.novuto.media.AlbumPickActivity
import com.valvivio.novuto.media.CameraCaptureActivity
import com.valvivio.novuto.media.MicPermissionActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import picker.ImagePickerResultHolder
import stubs.backend.BackendStub
import java.util.concurrent.Executors

/**
 * The page's bridge calls: window.NovutoNative.call(module, action, params, callbackId) on a tab's
 * registry, made on the WebView's JavaBridge thread and answered through window.NovutoBridge.__resolve.
 * The modules come from the application's home-tab registry (app.bridge) where it registers them.
 */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<NovutoApplication>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val javaBridge = Executors.newSingleThreadExecutor { Thread(it, "JavaBridge").apply { isDaemon = true } }

    /** A tab page on [registry], loaded from [url] as WebViewTab loads it. */
    private inner class Page(val registry: BridgeRegistry = BridgeRegistry(), url: String = "https://appassets.androidplatform.net/#/home") {
        /** Every script native code ran in the page, in order. */
        val scripts = java.util.concurrent.CopyOnWriteArrayList<String>()
        val webView = object : WebView(app) {
            override fun evaluateJavascript(script: String, resultCallback: android.webkit.ValueCallback<String>?) {
                scripts += script
                super.evaluateJavascript(script, resultCallback)
            }
        }
        private var nextId = 0

        init {
            val bridge = registry.attach(webView, scope, true)
            webView.webViewClient = BridgeWebViewClient(AssetRouter(arrayListOf(PathRoute("/", LocalAssetHandler(app)))), null, bridge, null)
            // The load succeeds and the client hears of it, as the WebView tells it.
            shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
            webView.loadUrl(url)
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** The page's call; returns the BridgeResult the page's callback receives. */
        fun call(module: String, action: String, params: String = "{}") = await(send(module, action, params))

        /** The page's call, without waiting: the callback id. The WebView calls the bridge on its JavaBridge thread. */
        fun send(module: String, action: String, params: String = "{}"): String {
            val id = "cb${nextId++}"
            val bridge = shadowOf(webView).getJavascriptInterface(NATIVE_BRIDGE_NAME) as WebBridge
            javaBridge.submit { bridge.call(module, action, params, id) }.get()
            return id
        }

        fun await(id: String): JsonObject {
            val marker = "window.NovutoBridge.__resolve('$id', "
            val deadline = System.currentTimeMillis() + 20_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                scripts.firstOrNull { it.contains(marker) }?.let { js ->
                    return Json.parseToJsonElement(js.substringAfter(marker).removeSuffix(")")).jsonObject
                }
                check(System.currentTimeMillis() < deadline) { "no answer to $id" }
                Thread.sleep(5)
            }
        }
    }

    private fun JsonObject.code() = getValue("code").jsonPrimitive.int
    private fun JsonObject.msg() = getValue("message").jsonPrimitive.content
    private fun JsonObject.data(key: String) = ((get("data") as? JsonObject) ?: error("no data in $this")).getValue(key).jsonPrimitive.content

    /** FileProvider keeps the roots of the JVM's first app; each test's app has its own, as a new process would. */
    @Before
    fun forgetFileProviderRoots() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** The backend stand-in, the app pointed at it for [block]. */
    private inline fun withBackend(block: (BackendStub) -> Unit) {
        val backend = BackendStub().start()
        System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        try {
            block(backend)
        } finally {
            backend.stop()
            System.clearProperty(BuildConfig.BACKEND_URL_PROPERTY)
        }
    }

    private fun page(module: String, handler: app.webbridge.BridgeHandler) =
        Page(BridgeRegistry().apply { register(module, handler) })

    /** The app's configuration with the phone turned a quarter (a turn also turns the app). */
    private fun turned() = Configuration(app.resources.configuration).apply {
        orientation = if (orientation == Configuration.ORIENTATION_LANDSCAPE) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
    }

    /** The permission screen that the page's call opened asks; the user turns the phone, grants [granted] and answers [results]. */
    private fun <A : Activity> answerPermissionScreen(type: Class<A>, granted: String?, results: IntArray): A {
        shadowOf(Looper.getMainLooper()).idle()
        val controller = Robolectric.buildActivity(type, shadowOf(app).nextStartedActivity).setup()
        // The phone is turned while the system asks; the screen and the page's wait stay.
        val screen = controller.configurationChange(turned()).get()
        val request = shadowOf(screen).lastRequestedPermission
        granted?.let { shadowOf(app).grantPermissions(it) }
        @Suppress("DEPRECATION")
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        return screen
    }

    @Test
    fun unknownModuleOrActionAndForeignOriginAreRefused() {
        val registry = BridgeRegistry().apply { register("appInfo", AppInfoBridgeHandler(app)) }
        val page = Page(registry)
        assertEquals(101, page.call("nope", "getAppInfo").code())
        val unknownAction = page.call("appInfo", "nope")
        assertEquals(101 to "action not found", unknownAction.code() to unknownAction.msg())
        val foreign = Page(registry, "https://evil.example/#/home").call("appInfo", "getAppInfo")
        assertEquals(403 to "origin not allowed", foreign.code() to foreign.msg())
        // A file page has the origin "file", which is not the assets' origin either.
        assertEquals(403, Page(registry, "file:///android_asset/index.html").call("appInfo", "getAppInfo").code())
        // A link that leaves the assets is refused from the moment its page starts loading.
        page.webView.webViewClient.onPageStarted(page.webView, "https://evil.example/", null)
        assertEquals(403, page.call("appInfo", "getAppInfo").code())
    }

    @Test
    fun navSelectsTabsOfTheShellAndLogsOut() {
        // The shell's view model as hiltViewModel() builds it over the app's singletons (its tab
        // registries and AuthRepository), with the tab navigation MainShell starts on it.
        val component = app.generatedComponent() as SingletonComponentImpl
        val viewModel = ViewModelComponentImpl(component, null, SavedStateHandle())
            .hiltViewModelMap[MainViewModel::class.java]!!.get() as MainViewModel
        // It runs while the shell is shown; here it starts on this thread and runs until the end.
        val shell = CoroutineScope(Dispatchers.Unconfined).launch { viewModel.observeShellEvents(app, NavHostController(app)) }
        val home = Page(viewModel.homeBridge)
        assertEquals(0, home.call("nav", "selectTab", """{"tab":"route"}""").code())
        assertEquals(AppTab.ROUTE, viewModel.tabState.value.selectedTab)
        assertEquals(400, home.call("nav", "selectTab", """{"tab":"ride"}""").code())
        // Every tab's page has its own nav handler on the same view model.
        assertEquals(0, Page(viewModel.dataBridge).call("nav", "selectTab", """{"tab":"profile"}""").code())
        assertEquals(AppTab.PROFILE, viewModel.tabState.value.selectedTab)
        // The automatic OTA prompt is claimed by one page only.
        assertEquals("true", home.call("nav", "claimOtaAutoPrompt").data("claimed"))
        assertEquals("false", Page(viewModel.dataBridge).call("nav", "claimOtaAutoPrompt").data("claimed"))
        // toLogin (the page's logout) drops the stored session and restarts the launcher in a new task.
        val store = component.authDataStoreProvider.get() as AuthDataStore
        runBlocking { store.saveSession(AuthSessionDto(accessToken = "a1", refreshToken = "r1"), "13800000000") }
        assertEquals(0, home.call("nav", "toLogin").code())
        assertEquals(null, runBlocking { store.getSession().first() })
        val launcher = shadowOf(app).nextStartedActivity
        assertEquals("com.valvivio.novuto.HomeActivity" to (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            launcher.component?.className to launcher.flags)
        shell.cancel()
    }

    /** The page's "nav" module on a fresh MainViewModel, handing the ride routes it opens to [onRide]. */
    private fun navPage(onRide: (RideRouteNavigation?) -> Unit): Page {
        val component = app.generatedComponent() as SingletonComponentImpl
        val viewModel = ViewModelComponentImpl(component, null, SavedStateHandle())
            .hiltViewModelMap[MainViewModel::class.java]!!.get() as MainViewModel
        return Page(BridgeRegistry().apply { register("nav", AppBridgeHandler(viewModel, {}, onRide, {}, {})) })
    }

    @Test
    fun navToRideBindsARouteByItsPathPoints() {
        var handed: RideRouteNavigation? = null
        val nav = navPage { handed = it }
        // A featured route is bound by its id, and runs from its first path point to its last.
        val bound = """{"startLat":1,"startLng":1,"endLat":1,"endLng":1,"routeKind":"featured","routeId":7,
            "pathPoints":[{"lat":30.0,"lng":120.0},{"lat":30.005,"lng":120.0},{"lat":30.01,"lng":120.0}]}"""
        assertEquals(0, nav.call("nav", "toRide", bound).code())
        assertEquals(listOf("featured", 7L, 30.0, 30.01), handed!!.let { listOf(it.routeKind, it.routeId, it.startLat, it.endLat) })
        // Without two path points a bound route is refused.
        val short = nav.call("nav", "toRide", bound.replace(""",{"lat":30.005,"lng":120.0},{"lat":30.01,"lng":120.0}""", ""))
        assertEquals(400 to "complete pathPoints required for bound route", short.code() to short.msg())
        // A user's route may give its id as text; an id that is no positive number binds nothing,
        // and the ride runs from the start given.
        assertEquals(0, nav.call("nav", "toRide", bound.replace(""""featured","routeId":7""", """"user","routeId":" 12 """")).code())
        assertEquals("user" to 12L, handed!!.routeKind to handed!!.routeId)
        assertEquals(0, nav.call("nav", "toRide", bound.replace(""""routeId":7""", """"routeId":"0"""")).code())
        assertEquals(Triple(null, null, 1.0), handed!!.let { Triple(it.routeKind, it.routeId, it.startLat) })
    }

    @Test
    fun navToRideMovesAGcj02RouteToWgs84() {
        var handed: RideRouteNavigation? = null
        val nav = navPage { handed = it }
        // AMap's (GCJ-02) points, in any case, are handed on in WGS-84: back on an AMap map they are where the page put them.
        assertEquals(0, nav.call("nav", "toRide", """{"startLat":30.0,"startLng":120.0,"endLat":30.01,"endLng":120.0,"coordinateSystem":"gcj-02"}""").code())
        val onMap = CoordConverter.toGaode(LatLngPoint(handed!!.startLat, handed!!.startLng))
        assertEquals(30.0 to 120.0, Math.round(onMap.latitude * 1e6) / 1e6 to Math.round(onMap.longitude * 1e6) / 1e6)
    }

    @Test
    fun bleListsTheSavedDeviceAndKeepsItsInstanceId() {
        // The application's "ble" module and the device store it reads (SwitchingProvider ids 5, 9).
        val store = (app.generatedComponent() as SingletonComponentImpl).deviceStoreProvider.get() as DeviceStore
        val page = Page(app.bridge)
        store.saveDevice(RideDevice("AA:BB:CC:DD:EE:FF", "NV-1001"))
        val saved = page.call("ble", "getSavedDevices").getValue("data").jsonObject
        assertEquals("AA:BB:CC:DD:EE:FF", saved.getValue("activeAddress").jsonPrimitive.content)
        assertEquals("disconnected", saved.getValue("devices").jsonArray.single().jsonObject.getValue("connectionState").jsonPrimitive.content)
        assertEquals(0, page.call("ble", "saveDeviceInstanceId", """{"deviceSn":"NV-1001","instanceId":42}""").code())
        assertEquals(42L, store.loadDevice()?.instanceId)
        assertEquals(400, page.call("ble", "saveDeviceInstanceId", """{"deviceSn":"NV-2002","instanceId":7}""").code())
        // The page's record of the device (its MAC in any case) renames the saved device once.
        val reconcile = """{"deviceSn":"NV-2002","bleMac":"aa:bb:cc:dd:ee:ff"}"""
        assertEquals("true", page.call("ble", "reconcileSavedDevice", reconcile).data("reconciled"))
        assertEquals("NV-2002" to 42L, store.loadDevice()!!.let { it.name to it.instanceId })
        assertEquals("false", page.call("ble", "reconcileSavedDevice", reconcile).data("reconciled"))
    }

    @Test
    fun nativeSendsThePagesRequestsOnTheAppsClient() {
        withBackend { backend ->
            // The "native" module the app registers goes out on the app's own client: offline it
            // refuses the call; online it signs the call with the stored session.
            backend.rides.registerDevice("NV-1", null, "road")
            backend.accounts.createUser(phone = "13800000002", password = "secret1")
            val page = Page(app.bridge)
            val status = """{"url":"/api/device/NV-1/status"}"""
            assertEquals(500, page.call("native", "request", status).code())
            assertEquals(listOf<String>(), backend.requests)
            assertEquals("false", page.call("native", "isOnline").data("online"))
            val manager = app.getSystemService(ConnectivityManager::class.java)
            val online = ShadowNetworkCapabilities.newInstance()
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, online)
            assertEquals("true", page.call("native", "isOnline").data("online"))
            val login = page.call("native", "request", """{"method":"POST","url":"/api/user/auth/pwd/login","data":{"account":"13800000002","password":"secret1"}}""")
            val token = login.getValue("data").jsonObject.getValue("body").jsonObject.getValue("data").jsonObject.getValue("accessToken").jsonPrimitive.content
            val store = (app.generatedComponent() as SingletonComponentImpl).authDataStoreProvider.get() as AuthDataStore
            runBlocking { store.saveSession(AuthSessionDto(accessToken = token, refreshToken = "r1"), "13800000002") }
            val answer = page.call("native", "request", status)
            assertEquals(0 to "200", answer.code() to answer.data("status"))
        }
    }

    @Test
    fun nativeProxiesRequestsToTheBackend() {
        withBackend { backend ->
            // The network holds each request until the test lets it through.
            val gate = java.util.concurrent.CountDownLatch(1)
            val client = OkHttpClient.Builder().addInterceptor { gate.await(); it.proceed(it.request()) }.build()
            val page = page("native", NativeBridgeHandler(client, NetworkConnectivityChecker(app), RequestCoalescer()))
            // Two identical GETs in flight at once go out as one request and share its answer; the
            // same GET under other Authorization values goes out once for each.
            val first = page.send("native", "request", """{"url":"/api/device/SN1/status"}""")
            val second = page.send("native", "request", """{"url":"/api/device/SN1/status"}""")
            val signed = listOf("A", "B").map { page.send("native", "request", """{"url":"/api/device/SN1/status","headers":{"Authorization":"$it"}}""") }
            // Another URL goes out on its own, and POSTs are never shared.
            val other = page.send("native", "request", """{"url":"/api/device/SN2/status"}""")
            val posts = List(2) { page.send("native", "request", """{"method":"POST","url":"/api/user/auth/sms/code","data":{"phone":"13800000001"}}""") }
            gate.countDown()
            assertEquals(page.await(first), page.await(second))
            (signed + other + posts).forEach { page.await(it) }
            assertEquals(List(3) { "GET /app/api/device/SN1/status" } + "GET /app/api/device/SN2/status" + List(2) { "POST /app/api/user/auth/sms/code" },
                backend.requests.sorted())
            val sent = page.call("native", "request", """{"method":"post","url":"/api/user/auth/sms/code","data":{"phone":"13800000000"}}""")
            assertEquals(0, sent.code())
            assertEquals("200", sent.data("status"))
            assertEquals(0, sent.getValue("data").jsonObject.getValue("body").jsonObject.code())
            assertTrue(backend.accounts.lastCode("13800000000") != null)
            // A non-2xx reply answers with its HTTP status.
            val denied = page.call("native", "request", """{"url":"//api//device/SN1/status"}""")
            assertEquals(401 to "401", denied.code() to denied.data("status"))
            assertEquals(400, page.call("native", "request", """{"url":"api/device/SN1"}""").code())
            // A handler that throws (params are not JSON) is answered 500.
            assertEquals(500, page.call("native", "request", "not json").code())
        }
    }

    /** A 200 with no body in it, declared empty or streamed empty, reaches the page as the app's "bad reply" envelope; a text body as its text. */
    @Test
    fun nativeRequestAnsweredWithAnEmptyBodyGetsTheAppsErrorEnvelope() {
        withBackend { backend ->
            val manager = app.getSystemService(ConnectivityManager::class.java)
            val online = ShadowNetworkCapabilities.newInstance()
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, online)
            backend.putFile("api/notice/declared", ByteArray(0))
            backend.putFile("api/notice/streamed", ByteArray(0), streamed = true)
            val page = Page(app.bridge)
            for (path in listOf("/api/notice/declared", "/api/notice/streamed")) {
                val answer = page.call("native", "request", """{"url":"$path"}""")
                assertEquals(path, 0 to "200", answer.code() to answer.data("status"))
                val body = answer.getValue("data").jsonObject.getValue("body").jsonObject
                assertEquals(path, -2 to "服务响应异常，请稍后重试", body.code() to body.getValue("msg").jsonPrimitive.content)
            }
            // A reply that isn't JSON (an HTML page served as a 200) reaches the page as its text.
            backend.putFile("api/notice/gateway", "<html>502 Bad Gateway</html>".toByteArray())
            assertEquals("<html>502 Bad Gateway</html>", page.call("native", "request", """{"url":"/api/notice/gateway"}""").data("body"))
            assertEquals(listOf("GET /app/api/notice/declared", "GET /app/api/notice/streamed", "GET /app/api/notice/gateway"), backend.requests)
        }
    }

    /** A POST, PUT or PATCH the page sends with no data goes out with an empty JSON object; the backend's refusal comes back. */
    @Test
    fun nativeRequestWithNoDataSendsAnEmptyJsonObject() {
        withBackend { backend ->
            val sent = java.util.concurrent.CopyOnWriteArrayList<okhttp3.Request>()
            val client = OkHttpClient.Builder().addInterceptor { sent += it.request(); it.proceed(it.request()) }.build()
            val page = page("native", NativeBridgeHandler(client, NetworkConnectivityChecker(app), RequestCoalescer()))
            val refused = page.call("native", "request", """{"method":"POST","url":"/api/user/auth/sms/code"}""")
            assertEquals(400, refused.code())
            assertEquals("Bad Request: phone is required", refused.getValue("data").jsonObject.getValue("body").jsonObject.getValue("msg").jsonPrimitive.content)
            assertEquals(405, page.call("native", "request", """{"method":"put","url":"/api/user/auth/sms/code","data":null}""").code())
            assertEquals(405, page.call("native", "request", """{"method":"PATCH","url":"/api/user/auth/sms/code"}""").code())
            assertEquals(listOf("POST", "PUT", "PATCH").map { "$it /app/api/user/auth/sms/code" }, backend.requests)
            assertEquals(List(3) { "application/json; charset=utf-8" to "{}" },
                sent.map { it.body!!.contentType().toString() to okio.Buffer().also { b -> it.body!!.writeTo(b) }.readUtf8() })
        }
    }

    @Test
    fun nativeUploadsTheFileAsTheLastFormPart() {
        withBackend { backend ->
            var sent: okhttp3.Request? = null
            val client = OkHttpClient.Builder().addInterceptor { sent = it.request(); it.proceed(it.request()) }.build()
            val page = page("native", NativeBridgeHandler(client, NetworkConnectivityChecker(app), RequestCoalescer()))
            assertEquals(400, page.call("native", "upload", """{"url":"/api/file/upload","fileBase64":"="}""").code())
            val answer = page.call("native", "upload", """{"url":"//api//file/upload","fileBase64":"aGVsbG8=","fileName":"a.txt","fieldName":"avatar","mimeType":"image/png",
                "fields":{"kind":"avatar","tags":["x"]},"headers":{"Content-Type":"text/plain","X-Trace":"t1"}}""")
            // The backend has no upload route: its 404 is the answer.
            assertEquals(404, answer.code())
            assertEquals(listOf("POST /app/api/file/upload"), backend.requests)
            // The page's Content-Type is dropped (the multipart body sets its own); other headers go.
            assertEquals(null to "t1", sent!!.header("Content-Type") to sent!!.header("X-Trace"))
            val parts = (sent!!.body as okhttp3.MultipartBody).parts
            assertEquals(listOf("form-data; name=\"kind\"", "form-data; name=\"avatar\"; filename=\"a.txt\""), parts.map { it.headers!!["Content-Disposition"] })
            assertEquals("image/png", parts[1].body.contentType().toString())
            assertEquals("hello", okio.Buffer().also { parts[1].body.writeTo(it) }.readUtf8())
        }
    }

    /** A page that sends only the url and the file gets the app's defaults: field "file", file.bin, octet-stream. */
    @Test
    fun nativeUploadOfABareFileSendsItUnderTheDefaults() {
        withBackend { backend ->
            var sent: okhttp3.Request? = null
            val client = OkHttpClient.Builder().addInterceptor { sent = it.request(); it.proceed(it.request()) }.build()
            val page = page("native", NativeBridgeHandler(client, NetworkConnectivityChecker(app), RequestCoalescer()))
            val answer = page.call("native", "upload", """{"url":"/api/file/upload","fileBase64":"aGVsbG8=","fileName":" ","mimeType":null}""")
            assertEquals(404, answer.code())
            assertEquals(listOf("POST /app/api/file/upload"), backend.requests)
            val part = (sent!!.body as okhttp3.MultipartBody).parts.single()
            assertEquals("form-data; name=\"file\"; filename=\"file.bin\"", part.headers!!["Content-Disposition"])
            assertEquals("application/octet-stream", part.body.contentType().toString())
            assertEquals("hello", okio.Buffer().also { part.body.writeTo(it) }.readUtf8())
        }
    }

    /** An upload with no file, or to a relative url, is refused at once: nothing reaches the backend. */
    @Test
    fun nativeUploadWithNoFileOrARelativeUrlIsRefused() {
        withBackend { backend ->
            val page = page("native", NativeBridgeHandler(OkHttpClient(), NetworkConnectivityChecker(app), RequestCoalescer()))
            for (params in listOf("""{"url":"/api/file/upload"}""", """{"url":"/api/file/upload","fileBase64":" "}""")) {
                val refused = page.call("native", "upload", params)
                assertEquals(params, 400 to "fileBase64 required", refused.code() to refused.msg())
            }
            val relative = page.call("native", "upload", """{"url":"api/file/upload","fileBase64":"aGVsbG8="}""")
            assertEquals(400 to "url must be an absolute path", relative.code() to relative.msg())
            assertEquals(listOf<String>(), backend.requests)
        }
    }

    @Test
    fun appReportsLocationPermissionAndInfo() {
        val page = Page(app.bridge)
        val denied = page.call("app", "checkLocationAvailable")
        assertEquals(403 to "location permission denied", denied.code() to denied.msg())
        // ensureLocationPermission asks through LocationPermissionActivity. Refused, it answers 403.
        val refused = page.send("app", "ensureLocationPermission")
        answerPermissionScreen(LocationPermissionActivity::class.java, null,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(403 to "false", page.await(refused).let { it.code() to it.data("granted") })
        // The user allows approximate location only, which counts as granted.
        val asked = page.send("app", "ensureLocationPermission")
        val screen = answerPermissionScreen(LocationPermissionActivity::class.java, Manifest.permission.ACCESS_COARSE_LOCATION,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals(0 to "true", page.await(asked).let { it.code() to it.data("granted") })
        assertTrue(screen.isFinishing)
        val ready = page.call("app", "checkLocationAvailable")
        assertEquals(0 to "true", ready.code() to ready.data("ready"))
        // Signed in (so the privacy agreement was seen), the current location is AMap's next fix,
        // with its accuracy, not the GPS's last one from elsewhere.
        signInForAMap()
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.0; longitude = 120.0 })
        val asking = page.send("app", "getCurrentLocation")
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            Thread.sleep(300)
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 31.23; longitude = 121.47; accuracy = 8f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        val here = page.await(asking)
        assertEquals(listOf(31.23, 121.47, 8.0), listOf("lat", "lng", "accuracyMeters").map { Math.round(here.data(it).toDouble() * 1e4) / 1e4 })
        assertEquals("android", page.call("app", "getInfo").data("platform"))
        assertEquals(0, page.call("app", "openBluetoothSettings").code())
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The chosen locale holds (the system LocaleManager's, API 33 up).
        assertEquals(0, page.call("app", "setLocale", """{"locale":"en"}""").code())
        assertEquals("en" to "en", page.call("app", "getLocale").let { it.data("locale") to it.data("h5Lang") })
    }

    @Test
    fun appSetLocaleWithoutALocaleIsRefusedAndKeepsTheChosenOne() {
        val page = Page(app.bridge)
        assertEquals(0, page.call("app", "setLocale", """{"locale":"en"}""").code())
        assertEquals(102 to "missing locale", page.call("app", "setLocale").let { it.code() to it.msg() })
        assertEquals("en", page.call("app", "getLocale").data("locale"))
    }

    @Test
    fun appSetLocaleToSystemFollowsThePhoneAgain() {
        val page = Page(app.bridge)
        assertEquals(0, page.call("app", "setLocale", """{"locale":"zh-CN"}""").code())
        // The phone's language (Robolectric's en-US) is the page's again.
        assertEquals("system" to "en", page.call("app", "setLocale", """{"locale":"system"}""").let { it.data("locale") to it.data("h5Lang") })
        assertEquals("system" to "en", page.call("app", "getLocale").let { it.data("locale") to it.data("h5Lang") })
    }

    /** Stores a session; the app then agrees AMap's privacy terms off the main thread, which this waits for. */
    private fun signInForAMap(): AuthDataStore {
        val store = (app.generatedComponent() as SingletonComponentImpl).authDataStoreProvider.get() as AuthDataStore
        runBlocking { store.saveSession(AuthSessionDto(accessToken = "a1", refreshToken = "r1"), "13800000000") }
        val agreed = System.currentTimeMillis() + 10_000
        while (runCatching { com.amap.api.location.AMapLocationClient(app).onDestroy() }.isFailure) {
            check(System.currentTimeMillis() < agreed) { "AMap's privacy terms never agreed" }
            Thread.sleep(20)
        }
        return store
    }

    @Test
    fun appCurrentLocationWithNoFixAnswersUnavailable() {
        val page = Page(app.bridge)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Signed in (the privacy agreement seen), but the phone gets no fix: the page waits 10 s and hears 503.
        val store = signInForAMap()
        val asking = page.send("app", "getCurrentLocation")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val answer = page.await(asking)
        assertEquals(503 to "current location unavailable", answer.code() to answer.msg())
        runBlocking { store.clear() }
    }

    @Test
    fun appTurnsLocationOnThroughTheSettingsScreen() {
        val page = Page(app.bridge)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(false)
        val ready = page.send("app", "ensureLocationReady", """{"showGuideDialog":false}""")
        shadowOf(Looper.getMainLooper()).idle()
        val screen = Robolectric.buildActivity(LocationSettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.get()).nextStartedActivity.action)
        // The phone is turned on the way; the screen and the page's wait stay.
        screen.configurationChange(turned())
        // The user turns location on in the system settings and comes back.
        locationManager.setLocationEnabled(true)
        screen.pause().resume()
        assertEquals(0 to "true", page.await(ready).let { it.code() to it.data("ready") })
        assertTrue(screen.get().isFinishing)
    }

    /** With location permitted but off, the page asks for location: the settings screen opens with its guide. */
    private fun locationGuideAsked(page: Page): Pair<String, ActivityController<LocationSettingsActivity>> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val ready = page.send("app", "ensureLocationReady")
        shadowOf(Looper.getMainLooper()).idle()
        return ready to Robolectric.buildActivity(LocationSettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    private fun assertLocationOff(answer: JsonObject) {
        assertEquals(403 to "location service disabled", answer.code() to answer.msg())
        assertEquals("true" to "false", answer.data("permissionGranted") to answer.data("locationEnabled"))
    }

    @Test
    fun appLocationLeftOffAtTheGuideAnswersDisabled() {
        val page = Page(app.bridge)
        // The page asks with the settings screen's guide (its default).
        val (ready, screen) = locationGuideAsked(page)
        // The user cancels the guide: the system settings never open, and the page hears location is off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertLocationOff(page.await(ready))
        assertEquals(null, shadowOf(screen.get()).nextStartedActivity)
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun appLocationLeftOffInTheSettingsAnswersDisabled() {
        val page = Page(app.bridge)
        val (ready, screen) = locationGuideAsked(page)
        // The user takes the guide to the system settings, leaves location off there and comes back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.get()).nextStartedActivity.action)
        screen.pause().resume()
        assertLocationOff(page.await(ready))
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun appLocationOffWithTheSettingsNotAskedForAnswersDisabledAtOnce() {
        val page = Page(app.bridge)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // The page asks without the settings: no settings screen opens, and location is off.
        assertLocationOff(page.call("app", "ensureLocationReady", """{"openSettingsIfDisabled":false}"""))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun toastShowsTheMessage() {
        assertEquals(0, Page(app.bridge).call("toast", "toast", """{"message":"hello"}""").code())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        // The page's haptic is answered ok.
        assertEquals(0, Page(app.bridge).call("toast", "haptic").code())
    }

    /** What the gallery holds at [uri] (Robolectric keeps MediaStore's files for the test). */
    private fun stored(uri: String) = app.contentResolver.openInputStream(android.net.Uri.parse(uri))!!.use { it.readBytes() }

    @Test
    fun mediaSavesAnImageToTheGallery() {
        val page = Page(app.bridge)
        val saved = page.call("media", "saveImage", """{"imageBase64":"data:image/jpeg;base64,/9j/4AAQ","fileName":"a.jpg"}""")
        assertEquals("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1", saved.data("uri"))
        assertEquals("/9j/4AAQ", android.util.Base64.encodeToString(stored(saved.data("uri")), android.util.Base64.NO_WRAP))
        val values = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/Novuto" to "a.jpg", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH) to values.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals(102, page.call("media", "saveImage", """{"imageBase64":""}""").code())
    }

    @Test
    fun mediaTakesAPhotoAndRecordsVoice() {
        val page = Page(app.bridge)
        val photo = page.send("media", "takePhoto")
        // The camera screen asks for the camera first; the user allows it.
        val capture = answerPermissionScreen(CameraCaptureActivity::class.java, Manifest.permission.CAMERA, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The camera (a stand-in) is closed without a photo. (A taken photo is decoded with
        // ImageDecoder from its file, which Robolectric's legacy graphics cannot do.)
        val request = shadowOf(capture).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        shadowOf(capture).receiveResult(request, Activity.RESULT_CANCELED, null)
        val cancelled = page.await(photo)
        assertEquals(499 to "cancelled", cancelled.code() to cancelled.msg())
        assertTrue(capture.isFinishing)
        // The album opens with at most 9 picks and, for a blank confirm text, 发送; leaving it without choosing answers no images.
        val picked = page.send("media", "pickImages", """{"maxCount":20,"confirmText":" "}""")
        shadowOf(Looper.getMainLooper()).idle()
        val album = Robolectric.buildActivity(AlbumPickActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals(9 to "发送", album.get().intent.let { it.getIntExtra("maxCount", 0) to it.getStringExtra("confirmText") })
        // Turning the phone keeps the picker, and the page still waits for its pick.
        album.configurationChange(turned())
        assertEquals(false, ImagePickerResultHolder.pendingResult?.isCompleted)
        album.pause().stop().destroy()
        assertEquals(0 to 0, page.await(picked).let { it.code() to it.getValue("data").jsonObject.getValue("images").jsonArray.size })

        // Without the microphone, recording is refused.
        assertEquals(403, page.call("media", "startVoiceRecord").code())
        // Before recording, the page asks for the microphone (MicPermissionActivity); the user allows it.
        val mic = page.send("app", "ensureMicPermission")
        val micScreen = answerPermissionScreen(MicPermissionActivity::class.java, Manifest.permission.RECORD_AUDIO, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(0 to "true", page.await(mic).let { it.code() to it.data("granted") })
        assertTrue(micScreen.isFinishing)
        val handler = page.registry.handlers.getValue("media") as MediaActionHandler
        assertEquals(0, page.call("media", "startVoiceRecord").code())
        // The microphone (a stand-in) leaves a short recording in the recorder's file.
        handler.recorder.outputFile!!.writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112))
        val voice = page.call("media", "stopVoiceRecord")
        assertEquals("AAAAGGZ0eXA=" to "audio/mp4", voice.data("fileBase64") to voice.data("mimeType"))
        assertEquals(500, page.call("media", "stopVoiceRecord").code())
        // A cancelled recording leaves no file and nothing to stop.
        assertEquals(0, page.call("media", "startVoiceRecord").code())
        val dropped = handler.recorder.outputFile!!
        assertEquals(0, page.call("media", "cancelVoiceRecord").code())
        assertFalse(dropped.exists())
        assertEquals(null, handler.recorder.outputFile)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mediaHandsThePageTheTakenPhoto() {
        val page = Page(app.bridge)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val photo = page.send("media", "takePhoto")
        shadowOf(Looper.getMainLooper()).idle()
        val camera = Robolectric.buildActivity(CameraCaptureActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val capture = camera.get()
        val request = shadowOf(capture).nextStartedActivityForResult.intent
        // The phone is turned while the camera app is open; the screen waiting for it stays.
        camera.configurationChange(turned())
        // The camera (a stand-in) writes its photo to the file behind the URI the app handed it.
        val output = androidx.core.content.IntentCompat.getParcelableExtra(request, MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
        val file = java.io.File(capture.cacheDir, output.lastPathSegment!!)
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, 1), "jpg", file)
        shadowOf(capture).receiveResult(request, Activity.RESULT_OK, null)
        // The page gets it as one JPEG, and the camera's file is gone.
        val images = page.await(photo).getValue("data").jsonObject.getValue("images").jsonArray
        assertEquals("image/jpeg", images.single().jsonObject.getValue("mimeType").jsonPrimitive.content)
        val jpeg = android.util.Base64.decode(images.single().jsonObject.getValue("fileBase64").jsonPrimitive.content, android.util.Base64.DEFAULT)
        assertEquals(0xFF to 0xD8, (jpeg[0].toInt() and 0xFF) to (jpeg[1].toInt() and 0xFF))
        assertFalse(file.exists())
    }

    @Test
    fun mediaWithTheMicOrTheCameraRefusedRecordsAndTakesNothing() {
        val page = Page(app.bridge)
        // Before recording, the page asks for the microphone; the user refuses it.
        val mic = page.send("app", "ensureMicPermission")
        val micScreen = answerPermissionScreen(MicPermissionActivity::class.java, null, intArrayOf(PackageManager.PERMISSION_DENIED))
        val micRefused = page.await(mic)
        assertEquals(Triple(403, "microphone permission denied", "false"), Triple(micRefused.code(), micRefused.msg(), micRefused.data("granted")))
        assertTrue(micScreen.isFinishing)
        // Recording stays refused, and no recording file is started.
        assertEquals(403, page.call("media", "startVoiceRecord").code())
        assertEquals(null, (page.registry.handlers.getValue("media") as MediaActionHandler).recorder.outputFile)
        val photo = page.send("media", "takePhoto")
        // The user refuses the camera: the camera app never opens, and the page hears no photo was taken.
        val capture = answerPermissionScreen(CameraCaptureActivity::class.java, null, intArrayOf(PackageManager.PERMISSION_DENIED))
        val refused = page.await(photo)
        assertEquals(499 to "cancelled", refused.code() to refused.msg())
        assertFalse(generateSequence { shadowOf(capture).nextStartedActivityForResult }.any { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE })
        assertTrue(capture.isFinishing)
    }

    @Test
    fun shareOpensTheSystemChooser() {
        val page = Page(app.bridge)
        assertEquals(0, page.call("share", "system", """{"text":"Hi","url":"https://x.example/r/1"}""").code())
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Hi\nhttps://x.example/r/1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareSystemWithNothingToShareIsRefusedAndAUrlAloneIsShared() {
        val page = Page(app.bridge)
        // Params that are no JSON object, and blank text with no url: refused, nothing opens.
        assertEquals(102 to "invalid params", page.call("share", "system", "[1]").let { it.code() to it.msg() })
        assertEquals(102 to "missing text/url", page.call("share", "system", """{"title":"T","text":" "}""").let { it.code() to it.msg() })
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // A url alone is the whole text; a blank title is 分享 on the chooser and the subject.
        assertEquals(0, page.call("share", "system", """{"title":" ","url":"https://x.example/r/1"}""").code())
        val chooser = shadowOf(app).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("https://x.example/r/1", "分享", "分享"),
            listOf(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_SUBJECT), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString()))
    }

    /** WeChat (not here) is installed and takes each request the SDK hands it: the requests it got. */
    private fun installedWeChat(): List<SendMessageToWX.Req> {
        val share = app.bridge.handlers.getValue("share") as WeChatShareBridge
        val sent = mutableListOf<SendMessageToWX.Req>()
        val wechat = java.lang.reflect.Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            when (method.name) {
                "isWXAppInstalled" -> true
                "getWXAppSupportAPI" -> 0x27000D00
                "sendReq" -> sent.add(args[0] as SendMessageToWX.Req)
                else -> error("not used: ${method.name}")
            }
        }
        WeChatShareBridge::class.java.getDeclaredField("wxApi").apply { isAccessible = true }.set(share, wechat)
        return sent
    }

    /** The images the app has written for WeChat to take. */
    private fun shareImages() = java.io.File(app.getExternalFilesDir(null), "share").listFiles().orEmpty().toList()

    @Test
    fun wechatSharesALinkOrAnImageToTheChosenScene() {
        val sent = installedWeChat()
        val page = Page(app.bridge)
        assertEquals(0, page.call("share", "wechat", """{"webpageUrl":"https://x.example/r/1","scene":"Moments"}""").code())
        assertEquals(0, page.call("share", "wechat", """{"webpageUrl":"https://x.example/r/1"}""").code())
        assertEquals(listOf(SendMessageToWX.Req.WXSceneTimeline, SendMessageToWX.Req.WXSceneSession), sent.map { it.scene })
        assertEquals("https://x.example/r/1", (sent[0].message.mediaObject as WXWebpageObject).webpageUrl)
        assertEquals(102 to "missing webpageUrl", page.call("share", "wechat", "{}").let { it.code() to it.msg() })
        // An image goes to this WeChat as a file of the app's FileProvider that it may read.
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, 1), "png", it) }
        val image = java.util.Base64.getEncoder().encodeToString(png.toByteArray())
        assertEquals(0 to "ok", page.call("share", "wechatImage", """{"imageBase64":"data:image/png;base64,$image"}""").let { it.code() to it.msg() })
        val path = (sent.last().message.mediaObject as WXImageObject).imagePath
        assertTrue(path, path.startsWith("content://com.valvivio.novuto.fileprovider/share/"))
        assertTrue(stored(path).isNotEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun wechatImageWithNoImageDataIsRefused() {
        val sent = installedWeChat()
        val page = Page(app.bridge)
        // An empty canvas's data URI ("data:,") and a cut-off base64 both hold no image data.
        for (data in listOf("data:,", "data:image/png;base64,iVBORw0KG")) {
            assertEquals(102 to "invalid imageBase64", page.call("share", "wechatImage", """{"imageBase64":"$data"}""").let { it.code() to it.msg() })
        }
        assertTrue(sent.isEmpty())
        assertTrue(shareImages().isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun wechatImageThatIsNoPictureIsRefused() {
        val sent = installedWeChat()
        val page = Page(app.bridge)
        // Base64 of text, not of a picture: nothing is saved or handed to WeChat.
        val text = java.util.Base64.getEncoder().encodeToString("team ride 42".toByteArray())
        assertEquals(102 to "decode image failed", page.call("share", "wechatImage", """{"imageBase64":"data:image/png;base64,$text"}""").let { it.code() to it.msg() })
        assertTrue(sent.isEmpty())
        assertTrue(shareImages().isEmpty())
    }

    @Test
    fun wechatWithoutWeChatAnswers404AndFillsInTitleAndThumbnail() {
        val page = Page(app.bridge)
        // This phone has no WeChat: both shares answer 404, even before their params are read.
        for (action in listOf("wechat", "wechatImage")) {
            assertEquals(404 to "未安装微信客户端", page.call("share", action, "x").let { it.code() to it.msg() })
        }
        val sent = installedWeChat()
        assertEquals(102 to "invalid params", page.call("share", "wechat", "x").let { it.code() to it.msg() })
        // A blank title becomes 团骑邀请; a thumbnail over 32 KB gives way to the app icon's, as with none.
        val big = java.util.Base64.getEncoder().encodeToString(ByteArray(32 * 1024 + 1))
        for (extra in listOf("", ""","title":" ","thumbBase64":"$big"""")) {
            assertEquals(0, page.call("share", "wechat", """{"webpageUrl":"https://x.example/r/1"$extra}""").code())
        }
        assertEquals("团骑邀请", sent[1].message.title)
        assertTrue(sent[0].message.thumbData.isNotEmpty())
        assertTrue(sent[0].message.thumbData.contentEquals(sent[1].message.thumbData))
    }

    @Test
    fun appInfoTellsPackageAndPlatform() {
        val info = Page(app.bridge).call("appInfo", "getAppInfo")
        assertEquals(app.packageName, info.data("packageName"))
        assertEquals("android", info.data("platform"))
    }

    @Test
    fun storageKeepsItemsAcrossHandlers() {
        val page = Page(app.bridge)
        assertEquals(0, page.call("storage", "setItem", """{"key":"k","value":{"a":1}}""").code())
        // A new handler (as after a restart) reads the same file.
        val again = page("storage", StorageBridgeHandler(app))
        assertEquals("""{"a":1}""", again.call("storage", "getItem", """{"key":"k"}""").data("value"))
        again.call("storage", "removeItem", """{"key":"k"}""")
        assertEquals("null", page.call("storage", "getItem", """{"key":"k"}""").getValue("data").jsonObject.getValue("value").toString())
        assertEquals(102, page.call("storage", "getItem").code())
    }

    @Test
    fun storageNullValueRemovesTheItemAndClearEmptiesTheFile() {
        val page = Page(app.bridge)
        // A string is kept as it is, not as its JSON text.
        page.call("storage", "setItem", """{"key":"a","value":"x"}""")
        page.call("storage", "setItem", """{"key":"b","value":"y"}""")
        assertEquals("x", page.call("storage", "getItem", """{"key":"a"}""").data("value"))
        // A null value removes the item; no key is refused and keeps the rest.
        assertEquals(0, page.call("storage", "setItem", """{"key":"a","value":null}""").code())
        assertEquals(102 to "missing key", page.call("storage", "setItem", """{"value":"z"}""").let { it.code() to it.msg() })
        val prefs = app.getSharedPreferences("novuto_h5_storage", android.content.Context.MODE_PRIVATE)
        assertEquals(mapOf("b" to "y"), prefs.all)
        assertEquals(0, page.call("storage", "clear").code())
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun systemSettingsOpensNotificationsAndAnswers500WhenNoScreenOpens() {
        val page = Page(app.bridge)
        assertEquals(0, page.call("systemSettings", "openNotificationSettings").code())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to app.packageName, intent.action to intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(101, page.call("systemSettings", "openWifi").code())
        // A phone with no settings screen for the intent: the page hears 500, not a crash.
        shadowOf(app).checkActivities(true)
        val failed = page.call("systemSettings", "openLocationSettings")
        assertEquals(500, failed.code())
        assertTrue(failed.msg(), failed.msg().isNotBlank())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun systemSettingsOpensThisAppsDetails() {
        assertEquals(0, Page(app.bridge).call("systemSettings", "openAppSettings").code())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", intent.action to intent.dataString)
    }

    @Test
    fun intentOpensLinksAndTheDialer() {
        val page = Page(app.bridge)
        assertEquals(0, page.call("intent", "dial", """{"phone":"10086"}""").code())
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:10086", dial.action to dial.dataString)
        assertEquals(102, page.call("intent", "openUri", """{"uri":" "}""").code())
    }

    @Test
    fun fileExportsIntoDownloads() {
        val page = Page(app.bridge)
        val saved = page.call("file", "exportFile", """{"fileBase64":"data:text/csv;base64,YSxi","fileName":"r.csv","mimeType":"text/csv"}""")
        assertEquals("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1", saved.data("uri"))
        assertEquals("a,b", String(stored(saved.data("uri"))))
        assertEquals(102, page.call("file", "exportFile", """{"fileName":"r.csv"}""").code())
    }
}
