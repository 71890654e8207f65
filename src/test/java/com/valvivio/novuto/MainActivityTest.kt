package com.valvivio.novuto

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.bridge3.AppBridgeHandler
import app.login.SingletonComponentImpl
import app.screens.click
import app.screens.settle
import app.screens.showKeyboard
import app.screens.screenTexts
import app.webbridge.FileChooser
import app.webbridge.NATIVE_BRIDGE_NAME
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.calibration.PostureCalibrationActivity
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryType
import com.valvivio.novuto.core.bridge.WebBridge
import com.valvivio.novuto.dashboard.RidingDataV2Activity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** The H5 shell from the app's start: the Application's component injects MainActivity and its view models. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ShellTestBase() {
    private val base = "https://appassets.androidplatform.net/"

    override val shellIntent get() = Intent(app, MainActivity::class.java).putExtra("h5_hash_route", "/device/AA%3ABB?autoCalibrate=1")

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return
            Thread.sleep(10)
        }
        error("timed out: $what")
    }

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun pageRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    @Config(shadows = [ScriptRecordingWebView::class])
    fun deepLinkOpensInTheHomeTabThePageSwitchesTabsAndBackGoesThroughHistory() {
        controller.setup()
        val root = controller.get().window.decorView
        // The shell registers "nav" once composed (MainShell's effect), a frame after the tab.
        waitFor("home tab") { webViews(root).isNotEmpty() && shadowOf(webViews(root)[0]).lastLoadedUrl.contains("index.html") && "nav" in app.bridge.handlers }
        // Only the home tab has a page yet; the deep link is loaded in it.
        val home = webViews(root).single()
        assertEquals(base + "index.html#/device/AA%3ABB?autoCalibrate=1", shadowOf(home).lastLoadedUrl)
        // The tabs' folder URL is served as the assets' index.html page.
        assertEquals("text/html", shadowOf(home).webViewClient.shouldInterceptRequest(home, pageRequest(base + "#/home"))!!.mimeType)

        // The page has loaded and calls the bridge: the home tab's registry is the application's
        // first one, with the modules the application registered and the shell's "nav".
        shadowOf(home).webViewClient.onPageFinished(home, home.url)
        val bridge = shadowOf(home).getJavascriptInterface(NATIVE_BRIDGE_NAME) as WebBridge
        assertSame(app.bridge, bridge.bridge)
        assertTrue(listOf("nav", "ble", "native", "media", "share", "ride", "appInfo", "storage").all { it in app.bridge.handlers })
        bridge.call("nav", "selectTab", """{"tab":"data"}""", "t1")
        waitFor("data tab") { webViews(root).size == 2 }
        assertEquals(base + "#/data", shadowOf(webViews(root).last()).lastLoadedUrl)

        // A device connection event from the ble module reaches every open tab's page.
        app.rideBleBridgeHandler.stateReporter!!.invoke("connected", "ok", "NV-1001", "AA:BB")
        val event = """window.NovutoBridge && window.NovutoBridge.__emit("ble.connectionStateChanged", """ +
            """{"state":"connected","message":"ok","name":"NV-1001","macAddress":"AA:BB"})"""
        assertEquals(listOf(event, event), webViews(root).map { shadowOf(it).lastEvaluatedJavascript })

        // Back goes through the shown tab's web history first, then moves the task to the back.
        val data = webViews(root).last()
        shadowOf(data).setCanGoBack(true)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(data).goBackInvocations)
        shadowOf(data).setCanGoBack(false)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack && !controller.get().isFinishing)
        // The graph is whole: the page's nav.toRide still opens the riding screen.
        bridge.call("nav", "toRide", "{}", "t2")
        waitFor("free_ride") { shellNavController().currentDestination?.route == "free_ride" }
        shellNavController().popBackStack()

        // A later link (onNewIntent, singleTop) opens in the home tab again, from the data tab: the
        // switch to home does not set the home page back to its root over the link.
        val scripts = Shadow.extract<ScriptRecordingWebView>(home).scripts
        val before = scripts.size
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("h5_hash_route", "/my-routes"))
        waitFor("second link") { shadowOf(home).lastLoadedUrl == base + "index.html#/my-routes" }
        settle()
        assertEquals(emptyList<String>(), scripts.drop(before).filter { "location.hash" in it })
    }

    /** Every script run in a WebView, in order (Robolectric's shadow keeps only the last). */
    @Implements(WebView::class)
    class ScriptRecordingWebView : ShadowWebView() {
        val scripts = mutableListOf<String>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            super.evaluateJavascript(script, callback)
        }
    }

    @Test
    fun thePagesOpenPostureCalibrationOpensItOverTheRidingScreenOnce() {
        controller.setup()
        val nav = shellNavController()
        val handler = app.bridge.handlers["nav"] as AppBridgeHandler
        val calibrationStarted = {
            generateSequence { shadowOf(controller.get()).nextStartedActivity }.any { it.component?.className == PostureCalibrationActivity::class.java.name }
        }
        runBlocking { handler.handle("openPostureCalibration", "{}") }
        waitFor("free_ride") { nav.currentDestination?.route == "free_ride" }
        waitFor("posture calibration") { calibrationStarted() }
        // Back on the shell, a plain ride from the page no longer opens it.
        controller.get().onBackPressedDispatcher.onBackPressed()
        waitFor("main") { nav.currentDestination?.route == "main" }
        runBlocking { handler.handle("toRide", "{}") }
        waitFor("riding screen") { "GO" in screenTexts(controller.get()) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(!calibrationStarted())
    }

    /** A pop to main (the reconnect sheet's device link) that reaches a shell recreated over the riding screen pops the restored route. */
    @Test
    fun aPopToMainReachingARecreatedShellPopsTheRestoredRoute() {
        val first = Robolectric.buildActivity(MainActivity::class.java, shellIntent).setup()
        val nav = shellNavController()
        runBlocking { (app.bridge.handlers["nav"] as AppBridgeHandler).handle("toRide", "{}") }
        waitFor("free_ride") { nav.currentDestination?.route == "free_ride" }
        val saved = Bundle().also { first.pause().stop().saveInstanceState(it).destroy() }

        controller.create(saved).start().postCreate(saved)
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("h5_pop_to_main", true).putExtra("h5_hash_route", "/device/SN1"))
        controller.resume().visible()
        waitFor("main") { shellNavController().let { it !== nav && it.currentDestination?.route == "main" } }
    }

    @Test
    fun thePagesOpenUrlOpensTheBrowser() {
        val activity = controller.setup().get()
        shellNavController()
        val nav = app.bridge.handlers["nav"] as AppBridgeHandler
        assertEquals(400, runBlocking { nav.handle("openUrl", """{"url":"javascript:alert(1)"}""") }.code)
        assertEquals(0, runBlocking { nav.handle("openUrl", """{"url":"https://example.com/help"}""") }.code)
        val browserOpened = { url: String ->
            waitFor("browser") { generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Intent.ACTION_VIEW && it.dataString == url } }
        }
        browserOpened("https://example.com/help")
        // The mall page, over the tabs (the shell's scope ended), opens links too.
        click(activity, "商城")
        val root = activity.window.decorView
        waitFor("mall") { webViews(root).map { shadowOf(it).lastLoadedUrl } == listOf(H5Urls.mall) }
        val mall = webViews(root).single()
        shadowOf(mall).webViewClient.onPageFinished(mall, mall.url)
        (shadowOf(mall).getJavascriptInterface(NATIVE_BRIDGE_NAME) as WebBridge).call("nav", "openUrl", """{"url":"https://example.com/shop"}""", "m1")
        browserOpened("https://example.com/shop")
    }

    private val recoveryStore get() = (app.generatedComponent() as SingletonComponentImpl).calibrationRecoveryStoreProvider.get() as CalibrationRecoveryStore

    /** A calibration of [type] left unfinished: the shell opens and offers it with [prompt]. */
    private fun offered(type: CalibrationRecoveryType, prompt: String): MainActivity {
        recoveryStore.markStarted(type, vehicleType = 1, deviceSn = "NV-1001")
        val activity = controller.setup().get()
        waitFor("the prompt") { prompt in screenTexts(activity) }
        return activity
    }

    @Test
    fun anUnfinishedCalibrationIsOfferedAgainOverTheShell() {
        val activity = offered(CalibrationRecoveryType.INSTALLATION, "检测到上次安装位置校准尚未结束，是否继续？")

        // Continuing opens the calibrating screen with the stored vehicle type.
        click(activity, "继续校准")
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.last()
        assertEquals(CalibratingActivity::class.java.name, started.component?.className)
        assertEquals(1, started.getIntExtra("calibration_vehicle_type", -1))
    }

    @Test
    fun anUnfinishedPostureCalibrationGoesOnOverTheRidingScreen() {
        val activity = offered(CalibrationRecoveryType.POSTURE, "检测到上次姿态校准尚未结束，是否继续？")
        // Continuing opens the riding screen with the posture calibration over it.
        click(activity, "继续校准")
        waitFor("free_ride") { shellNavController().currentDestination?.route == "free_ride" }
        waitFor("posture calibration") { settle(); "开始校准" in screenTexts(activity) }
        // Back on the shell, the riding screen is not opened again.
        shellNavController().popBackStack()
        settle()
        assertEquals("main", shellNavController().currentDestination?.route)
    }

    @Test
    fun endingAnUnfinishedCalibrationWithoutItsDeviceDropsIt() {
        val activity = offered(CalibrationRecoveryType.INSTALLATION, "检测到上次安装位置校准尚未结束，是否继续？")

        // Ending it needs the device it ran on, connected: with none the record is dropped and
        // the prompt closes.
        click(activity, "结束校准")
        waitFor("the prompt closed") { "检测到上次安装位置校准尚未结束，是否继续？" !in screenTexts(activity) }
        assertEquals(null, recoveryStore.current())
    }

    /** A turn of the phone keeps each tab's page where the rider left it. */
    @Test
    fun aTurnOfThePhoneKeepsTheTabPages() {
        val activity = controller.setup().get()
        waitFor("tab bar") { "数据" in screenTexts(activity) }
        click(activity, "数据")
        waitFor("data tab") { webViews(activity.window.decorView).size == 2 }
        val pages = webViews(activity.window.decorView)
        controller.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        settle()
        assertEquals(pages, webViews(controller.get().window.decorView))
    }

    @Test
    fun everyRouteOpensItsScreenFromTheShellAndTheTabsStayAsTheyWere() {
        val activity = controller.setup().get()
        val root = activity.window.decorView
        val nav = shellNavController()
        waitFor("home tab") { webViews(root).isNotEmpty() }
        val home = webViews(root).single()
        click(activity, "数据")
        waitFor("data tab") { webViews(root).size == 2 }
        val data = webViews(root).last()
        click(activity, "首页")
        listOf(
            "free_ride" to "GO",
            "ble_debug" to "BLE Debug",
            "route_planning?dest_lat=31.24&dest_lng=121.49" to "开始骑行",
            "site_search" to "隐私模式（不记录搜索历史）",
            "ride_history" to "暂无骑行记录",
            "ride_detail/1" to "加载失败：骑行记录不存在",
        ).forEach { (route, text) ->
            nav.navigate(route)
            waitFor(route) { text in screenTexts(activity) }
            nav.popBackStack()
        }
        // The dashboard is an activity of its own; its entry leaves the stack once it is started.
        nav.navigate("ride_dashboard")
        waitFor("dashboard") { nav.currentDestination?.route == "main" }
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == RidingDataV2Activity::class.java.name })
        // The mall entry opens the mall page.
        click(activity, "商城")
        waitFor("mall") { webViews(root).any { shadowOf(it).lastLoadedUrl == H5Urls.mall } }
        nav.popBackStack()
        // Back on the tabs, every visited tab's page is the one from before, there to be set back
        // to its root when it is chosen again.
        waitFor("tabs") { webViews(root) == listOf(home, data) }
    }

    @Test
    fun theKeyboardHeightReachesTheTabsAndTheMallPage() {
        val activity = controller.setup().get()
        val root = activity.window.decorView
        waitFor("home tab") { webViews(root).isNotEmpty() }
        val home = webViews(root).single()
        // The shell draws edge to edge, so the pages learn the keyboard's height only from --ime-bottom.
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val imeSet = "setProperty('--ime-bottom', '300px')"
        showKeyboard(content, 300)
        waitFor("home keyboard") { imeSet in shadowOf(home).lastEvaluatedJavascript.orEmpty() }
        click(activity, "商城")
        waitFor("mall") { webViews(root).map { shadowOf(it).lastLoadedUrl } == listOf(H5Urls.mall) }
        val mall = webViews(root).single()
        showKeyboard(content, 300)
        waitFor("mall keyboard") { imeSet in shadowOf(mall).lastEvaluatedJavascript.orEmpty() }
    }

    /** The shell from its start with its tab bar shown; the home tab's page is loaded and calls through the bridge returned. */
    private fun tabBarPage(): WebBridge {
        val activity = controller.setup().get()
        val root = activity.window.decorView
        waitFor("tab bar") { webViews(root).isNotEmpty() && "nav" in app.bridge.handlers && "首页" in screenTexts(activity) }
        val home = webViews(root).single()
        shadowOf(home).webViewClient.onPageFinished(home, home.url)
        return shadowOf(home).getJavascriptInterface(NATIVE_BRIDGE_NAME) as WebBridge
    }

    @Test
    fun theTabBarFollowsThePage() {
        val bridge = tabBarPage()
        val activity = controller.get()
        val root = activity.window.decorView
        bridge.call("nav", "setTabBarVisible", """{"visible":false}""", "v1")
        waitFor("hidden") { "首页" !in screenTexts(activity) }
        bridge.call("nav", "setTabBarVisible", """{"visible":true}""", "v2")
        waitFor("shown") { "首页" in screenTexts(activity) }
        // A tab opens its page.
        click(activity, "数据")
        waitFor("data tab") { webViews(root).size == 2 }
        assertEquals(base + "#/data", shadowOf(webViews(root).last()).lastLoadedUrl)
    }

    @Test
    @Config(shadows = [ScriptRecordingWebView::class])
    fun aTabBarCallWithoutABareVisibleIsRefusedAndKeepsTheBar() {
        val bridge = tabBarPage()
        // A quoted "false" is no boolean: the page is told so, and the bar stays.
        bridge.call("nav", "setTabBarVisible", """{"visible":"false"}""", "v1")
        val marker = "window.NovutoBridge.__resolve('v1', "
        val scripts = Shadow.extract<ScriptRecordingWebView>(bridge.webViewRef!!.get()).scripts
        waitFor("answer") { scripts.any { marker in it } }
        val answer = scripts.first { marker in it }
        assertTrue(answer, "\"code\":400" in answer && "\"params.visible required\"" in answer)
        // Frames of the shell run on (a hidden bar is gone within a few).
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        assertTrue("首页" in screenTexts(controller.get()))
    }

    @Test
    @Config(shadows = [ScriptRecordingWebView::class])
    fun thePagesChoiceOfItsOwnTabShowsTheBarAgainAndSetsThePageBackToItsRoot() {
        val bridge = tabBarPage()
        val activity = controller.get()
        val rootsSet = Shadow.extract<ScriptRecordingWebView>(bridge.webViewRef!!.get()).scripts.let { s -> { s.count { it == "window.location.hash = '#/home'" } } }
        bridge.call("nav", "setTabBarVisible", """{"visible":false}""", "v1")
        waitFor("hidden") { "首页" !in screenTexts(activity) }
        val before = rootsSet()
        bridge.call("nav", "selectTab", """{"tab":"HOME"}""", "t1")
        waitFor("shown") { "首页" in screenTexts(activity) }
        waitFor("home root") { rootsSet() > before }
    }

    /** Opens the shell and waits for the home page's WebView and the app's picker. */
    private fun homeReadyToPick(): Pair<MainActivity, WebView> {
        val activity = controller.setup().get()
        val root = activity.window.decorView
        waitFor("chooser") { webViews(root).isNotEmpty() && FileChooser.chooserCallback != null }
        return activity to webViews(root).single()
    }

    @Test
    fun aPagesFilePickOfSeveralImagesHandsThemAllBack() {
        val (activity, home) = homeReadyToPick()
        val root = activity.window.decorView
        var picked: List<Uri>? = null
        val params = imageInput(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        assertTrue(shadowOf(home).webChromeClient.onShowFileChooser(home, { picked = it?.toList() }, params))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // A picker answers a multiple pick in the result's clip data.
        val images = listOf(Uri.parse("content://media/1"), Uri.parse("content://media/2"))
        val data = Intent().apply { clipData = ClipData.newRawUri("", images[0]).apply { addItem(ClipData.Item(images[1])) } }
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data)
        assertEquals(images, picked)
        // The mall page, pushed over the tabs, picks through its own screen, and the tabs again
        // once it is popped.
        click(activity, "商城")
        waitFor("mall only") { webViews(root).map { shadowOf(it).lastLoadedUrl } == listOf(H5Urls.mall) }
        val mall = webViews(root).single()
        assertTrue(shadowOf(mall).webChromeClient.onShowFileChooser(mall, { picked = it?.toList() }, params))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(images[1]))
        assertEquals(images.drop(1), picked)
        shellNavController().popBackStack()
        waitFor("tabs") { webViews(root) == listOf(home) }
        assertTrue(shadowOf(home).webChromeClient.onShowFileChooser(home, { picked = it?.toList() }, params))
    }

    /** The page's input type=file for images, as the WebView asks for it. */
    private fun imageInput(mode: Int) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun aPagesFilePickLeftWithBackAnswersNothingAndThePageCanPickAgain() {
        val (activity, home) = homeReadyToPick()
        val answers = mutableListOf<List<Uri>?>()
        assertTrue(shadowOf(home).webChromeClient.onShowFileChooser(home, { answers += it?.toList() }, imageInput(WebChromeClient.FileChooserParams.MODE_OPEN)))
        // The user leaves the picker with Back: the page's input is answered, with no file.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null), answers)
        // The input works again: the next pick opens the picker and hands back its file.
        assertTrue(shadowOf(home).webChromeClient.onShowFileChooser(home, { answers += it?.toList() }, imageInput(WebChromeClient.FileChooserParams.MODE_OPEN)))
        val image = Uri.parse("content://media/3")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(null, listOf(image)), answers)
    }

    @Test
    fun aPagesFilePickWithNoPickerAppGoesThroughTheSystemChooser() {
        val (activity, home) = homeReadyToPick()
        // The phone has no app for the pick itself, only the system's chooser.
        val chooser = ComponentName("android", "com.android.internal.app.ChooserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(app.packageManager).addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(app).checkActivities(true)
        var picked: List<Uri>? = null
        assertTrue(shadowOf(home).webChromeClient.onShowFileChooser(home, { picked = it?.toList() }, imageInput(WebChromeClient.FileChooserParams.MODE_OPEN)))
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        @Suppress("DEPRECATION")
        val inner = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", inner.action to inner.type)
        val image = Uri.parse("content://media/4")
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(image), picked)
    }
}
