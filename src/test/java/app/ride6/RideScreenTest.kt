package app.ride6

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.bridge3.AppBridgeHandler
import app.login.SingletonComponentImpl
import android.location.Location
import app.map.TrackingController
import app.map.LatLngPoint
import app.map.MapController
import app.map.MapMode
import app.map.RouteEndpointMarkerStyle
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.navi.AMapNavi
import app.navigation.RerouteEvent
import app.ride3.BleHeartbeatManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import app.ride2.RideSessionController
import app.ride2.RideState2
import app.screens.click
import app.screens.nodes
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.screens.settle
import app.screens.screenTexts
import app.time.TimeProvider
import app.webbridge.NATIVE_BRIDGE_NAME
import com.valvivio.novuto.ShellTestBase
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.MainActivityTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.robolectric.shadow.api.Shadow
import com.valvivio.novuto.HomeActivity
import app.session.SessionViewModel
import com.valvivio.novuto.core.bridge.WebBridge
import com.valvivio.novuto.dashboard.RidingDataV2Activity
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import com.valvivio.novuto.core.data.RideRepository
import location.filter.FilteredLocationAdapter
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import app.navigation2.NavActionLambda
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubs.backend.BackendStub
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import com.valvivio.novuto.location.LocationSettingsActivity
import java.time.Duration
import java.util.Locale

/**
 * The riding screen from the app's start: the page's nav.toRide opens free_ride over the
 * shell, GO (past the posture choice) starts a GPS ride through the view model's steps and the
 * app's session controller, and the fixes the map hands on show on the screen as they are
 * counted; a finished ride is in ride_history. The app's clock (app.time) is
 * Robolectric's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.time"])
class RideScreenTest : ShellTestBase() {
    private val component get() = app.generatedComponent() as SingletonComponentImpl
    private val sessionController get() = component.rideSessionControllerProvider.get() as RideSessionController
    private val tracker get() = component.locationTrackerProvider.get() as FilteredLocationTracker
    private val filter get() = component.locationAdapterProvider.get() as FilteredLocationAdapter

    @Before
    fun setUp() {
        // Robolectric makes a new Application for each test, but the process-wide TrackingController
        // keeps the location client an earlier test's app started: this app starts its own, as a
        // new process would.
        TrackingController.locationClient = null
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // Signing in records the privacy agreement, after which the app starts AMap's SDKs.
        accounts.createUser(phone = "13800000002", password = "secret1")
        runBlocking { authRepository.pwdLogin("13800000002", "secret1", true) }
        advance(0)
    }

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper, moving its clock (frames come only as it moves), until [done] holds. */
    private fun until(activity: MainActivity, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("not reached; screen: " + screenTexts(activity))
    }

    /** The backend stand-in's own lock: held, every request waits at the backend. */
    private val slow by lazy { BackendStub::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(backend)!! }

    /** The riding screen's view model, on the shell's "main" entry. */
    private val rideViewModel get() = ViewModelProvider(shellNavController().getBackStackEntry("main"))[RideViewModel::class.java]

    /**
     * One GPS fix [north] steps of ~11 m up the road at 20 km/h, 2 s after the last, from
     * Robolectric's location manager; AMap's client, which the riding screen's map runs, passes on
     * one fix per 2 s interval of the device's clock.
     */
    private fun fix(north: Int) {
        advance(2_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.0 + north * 0.0001; longitude = 120.0; speed = 5.5f; altitude = 10.0; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val taken = filter.sampleCount
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // The client takes the fix on a thread of its own; the ride's tracker then takes it through
        // its location filter.
        repeat(400) {
            if (filter.sampleCount > taken) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("fix $north not taken")
    }

    /** Moves the app's clock (Robolectric's) [ms] past the real time, which the data layer's own stamps take. */
    private fun advance(ms: Long) {
        val now = (component.timeProviderProvider.get() as TimeProvider).nowMillis()
        SystemClock.setCurrentTimeMillis(maxOf(now, System.currentTimeMillis()) + ms)
    }

    /** The home tab page's bridge, which opened the riding screen. */
    private lateinit var page: WebBridge

    /** The app from its start, its home tab page loaded and calling through [page]. */
    private fun openHomePage(): MainActivity {
        val activity = controller.setup().get()
        val root = activity.window.decorView
        until(activity) { webViews(root).firstOrNull()?.url != null }
        val home = webViews(root).first()
        shadowOf(home).webViewClient.onPageFinished(home, home.url)
        page = shadowOf(home).getJavascriptInterface(NATIVE_BRIDGE_NAME) as WebBridge
        until(activity) { "nav" in page.bridge.handlers }
        return activity
    }

    /** The app from its start; the page's nav.toRide with [params] opens the riding screen. */
    private fun openRideScreen(params: String): MainActivity {
        val activity = openHomePage()
        page.call("nav", "toRide", params, "r1")
        until(activity) { "GO" in screenTexts(activity) }
        return activity
    }

    @Test
    fun aRouteFromThePageIsPlannedOnTheRidingScreen() {
        val path = """[{"lat":30.0,"lng":120.0},{"lat":30.005,"lng":120.0},{"lat":30.01,"lng":120.0}]"""
        val route = """{"startLat":30.0,"startLng":120.0,"endLat":30.01,"endLng":120.0,"routeKind":"featured","routeId":7,"routeName":"江边","pathPoints":$path}"""
        val activity = openRideScreen(route)
        // The screen plans the handed route (a featured one, along its path) at once: its length shows, GO rides it.
        until(activity) { "1.1km · 00:00:00" in screenTexts(activity) }
        // The page's route list (路线) handing the same route back keeps its plan waiting for GO.
        fun routes(node: SemanticsNode): Boolean = node.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("路线") || node.children.any(::routes)
        nodes(activity).last { it.config.getOrNull(SemanticsActions.OnClick) != null && routes(it) }.config[SemanticsActions.OnClick].action!!.invoke()
        until(activity) { "GO" !in screenTexts(activity) }
        page.call("nav", "toRide", route, "r2")
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        assertTrue(screenTexts(activity).toString(), "1.1km · 00:00:00" in screenTexts(activity) && "高德骑行路线规划未受理" !in screenTexts(activity))
        // The new screen's map, once ready, shows the kept plan (AMap's own has no map here).
        assertTrue(DrawnMap().also(rideViewModel::onCameraMoved).shown.isNotEmpty())
        click(activity, "GO")
        click(activity, "跳过并开始")
        // The ride starts with AMap's guidance along the route; the SDK takes the request, but its
        // route engine is native code the JVM can't load, so it does not accept it: the card shows
        // so and the ride goes on.
        until(activity) { "高德骑行路线规划未受理" in screenTexts(activity) && "暂停" in screenTexts(activity) }
        assertEquals(RideState2.ACTIVE, sessionController.rideActivityFlow.value)
        // The ride is started on the server as one along that route.
        val request = backend.rides.rides().last().request
        assertEquals("featured" to "7", request["routeKind"]?.jsonPrimitive?.content to request["routeId"]?.jsonPrimitive?.content)
        // Mid-ride, the device picker opens the device's page on the shell; the page's ride button
        // brings the rider back to this ride with its route, on the new map too.
        NavActionLambda(shellNavController(), 0)("SN1")
        until(activity) { "暂停" !in screenTexts(activity) }
        page.call("nav", "toRide", "{}", "r4")
        until(activity) { "暂停" in screenTexts(activity) }
        val map = DrawnMap().also(rideViewModel::onCameraMoved)
        assertTrue(rideViewModel.uiState.value.hasRoute && map.shown.isNotEmpty())
        // The route on the map goes with the finished ride, and so does its guidance, as if AMap
        // had accepted it.
        rideViewModel.embeddedRideNavigator.navi = AMapNavi.getInstance(app)
        // Guided, the rider leaves the route near its end.
        rideViewModel.startGuidance()
        rideViewModel.currentLocation = LatLngPoint(30.01, 120.001)
        runBlocking { rideViewModel.onRouteRideEvent(RerouteEvent) }
        click(activity, "结束")
        click(activity, "结束")
        until(activity) { backend.rides.rides().last().status == "finished" && "GO" in screenTexts(activity) }
        assertEquals(emptySet<String>(), map.shown)
        assertEquals(null, rideViewModel.embeddedRideNavigator.navi)
        // The next ride along it starts from its beginning: leaving the route there (43 m off), the
        // rider is led back there, not to where the last ride had got to.
        page.call("nav", "toRide", route, "r3")
        until(activity) { "1.1km · 00:00:00" in screenTexts(activity) }
        rideViewModel.currentLocation = LatLngPoint(30.0, 120.00045)
        click(activity, "GO")
        click(activity, "跳过并开始")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE }
        advance(8_000)
        rideViewModel.startGuidance()
        runBlocking { rideViewModel.onRouteRideEvent(RerouteEvent) }
        assertEquals(30.0, rideViewModel.offRouteTarget!!.latitude, 1e-4)
    }

    @Test
    @Config(shadows = [MainActivityTest.ScriptRecordingWebView::class])
    fun aFreeRouteWithoutValidCoordinatesIsRefusedAndOpensNoScreen() {
        val activity = openHomePage()
        // A route with no kind or id whose end is off the globe (latitude 91).
        page.call("nav", "toRide", """{"startLat":30.0,"startLng":120.0,"endLat":91.0,"endLng":120.0,"routeName":"江边"}""", "r1")
        val marker = "window.NovutoBridge.__resolve('r1', "
        val scripts = Shadow.extract<MainActivityTest.ScriptRecordingWebView>(page.webViewRef!!.get()).scripts
        until(activity) { scripts.any { marker in it } }
        val answer = Json.parseToJsonElement(scripts.first { marker in it }.substringAfter(marker).removeSuffix(")")).jsonObject
        assertEquals("400" to "valid startLat/startLng/endLat/endLng required",
            answer["code"]?.jsonPrimitive?.content to answer["message"]?.jsonPrimitive?.content)
        // The page stays: no riding screen opens.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertEquals("main", shellNavController().currentDestination?.route)
        assertFalse(screenTexts(activity).toString(), "GO" in screenTexts(activity))
    }

    /**
     * A route handed by the page and planned on the screen, the rider ~190 m east of its middle (~590 m from its start):
     * GO asks where to join it, the rider answers [choice] and skips the posture calibration; the ride runs.
     */
    private fun joinedAway(choice: String): MainActivity {
        val path = """[{"lat":30.0,"lng":120.0},{"lat":30.005,"lng":120.0},{"lat":30.01,"lng":120.0}]"""
        val activity = openRideScreen("""{"startLat":30.0,"startLng":120.0,"endLat":30.01,"endLng":120.0,"routeKind":"featured","routeId":7,"routeName":"江边","pathPoints":$path}""")
        until(activity) { "1.1km · 00:00:00" in screenTexts(activity) }
        rideViewModel.currentLocation = LatLngPoint(30.005, 120.002)
        click(activity, "GO")
        until(activity) { "从哪里开始" in screenTexts(activity) }
        click(activity, choice)
        click(activity, "跳过并开始")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        return activity
    }

    /** Far from a route's start, 从起点开始 whose guidance there AMap refuses shows why on the card; the ride starts without it. */
    @Test
    fun joiningAtTheRouteStartWhoseGuidanceIsRefusedShowsWhyAndRides() {
        val activity = joinedAway("从起点开始")
        assertTrue(screenTexts(activity).toString(), "高德骑行路线规划未受理" in screenTexts(activity))
        assertEquals(NavigationState.FAILED, rideViewModel.uiState.value.routeRide?.mode)
        assertEquals(null, rideViewModel.embeddedRideNavigator.navi)
    }

    /** Joining at the nearest point of the line, whose guidance back to it AMap refuses: the route card keeps why; the ride starts. */
    @Test
    fun joiningAtTheNearestPointWhoseGuidanceIsRefusedKeepsWhyAndRides() {
        joinedAway("从离我最近的线路开始")
        assertEquals("高德骑行路线规划未受理", rideViewModel.uiState.value.routeRide?.error)
    }

    /** Jobs 25 and 42: GO with location services off asks to turn them on, through the settings screen's guide. */
    @Test
    fun goWithLocationOffGuidesToTheLocationSettings() {
        val activity = openRideScreen("{}")
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(false)
        click(activity, "GO")
        click(activity, "去开启")
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.component?.className == LocationSettingsActivity::class.java.name }
        val guide = Robolectric.buildActivity(LocationSettingsActivity::class.java, opened).setup()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until(activity) { !ShadowAlertDialog.getLatestAlertDialog().isShowing }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(guide.get()).nextStartedActivity.action)
        // The rider turns location on and comes back: the guide closes, and GO starts.
        locationManager.setLocationEnabled(true)
        guide.pause().resume()
        assertTrue(guide.get().isFinishing)
        click(activity, "GO")
        until(activity) { "跳过并开始" in screenTexts(activity) }
    }

    /** Job 4 on the riding screen: a session the server no longer renews shows as expired; its 确定 logs out to the login screen. */
    @Test
    fun anExpiredSessionOnTheRidingScreenLogsOutFromItsDialog() {
        val activity = openRideScreen("{}")
        accounts.expireRefreshTokens()
        ViewModelProvider(shellNavController().getBackStackEntry("free_ride"))[SessionViewModel::class.java].refresh()
        until(activity) { "登录已过期" in screenTexts(activity) }
        click(activity, "确定")
        until(activity) { generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == HomeActivity::class.java.name } }
        until(activity) { storedSession() == null }
    }

    /** Job 4 on the riding screen: a refresh that can't reach the server offline is no expiry; it offers 重试 and the rider stays signed in. */
    @Test
    fun anOfflineSessionRefreshOnTheRidingScreenOffersARetryNotALogout() {
        val activity = openRideScreen("{}")
        val signedIn = storedSession()
        goOffline()
        ViewModelProvider(shellNavController().getBackStackEntry("free_ride"))[SessionViewModel::class.java].refresh()
        until(activity) { "同步失败" in screenTexts(activity) }
        assertTrue(screenTexts(activity).contains("重试"))
        assertTrue(screenTexts(activity).none { it == "登录已过期" })
        assertEquals(signedIn, storedSession())
        assertEquals(null, generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == HomeActivity::class.java.name })
    }

    @Test
    fun aRouteFromThePageHoldsForItsOwnVisitOnly() {
        val activity = openRideScreen("""{"startLat":30.0,"startLng":120.0,"endLat":30.01,"endLng":120.0,"routeName":"江边"}""")
        until(activity) { "1.1km · 00:00:00" in screenTexts(activity) }
        activity.onBackPressedDispatcher.onBackPressed()
        until(activity) { "GO" !in screenTexts(activity) }
        // A plain ride from the page afterwards is a free ride.
        runBlocking { (app.bridge.handlers["nav"] as AppBridgeHandler).handle("toRide", "{}") }
        until(activity) { "GO" in screenTexts(activity) }
        assertEquals(null, rideViewModel.uiState.value.routeRide)
    }

    @Test
    fun calibratingBeforeTheRideOpensThePostureCalibrationOverTheScreenAndBackEndsIt() {
        val activity = openRideScreen("{}")
        click(activity, "GO")
        click(activity, "进行校准")
        // The ride waits for the posture calibration, which starts over the riding screen; with no
        // device its guide shows why it did not.
        until(activity) { "开始校准" in screenTexts(activity) && "蓝牙已断开" in screenTexts(activity) }
        // The riding screen stays under it: a tap where GO sits starts nothing.
        fun go(node: SemanticsNode): Boolean = node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "GO" } == true || node.children.any(::go)
        val at = nodes(activity).last { it.config.getOrNull(SemanticsActions.OnClick) != null && go(it) }.boundsInWindow.center
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { activity.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, it, at.x, at.y, 0)) }
        settle()
        assertTrue("跳过并开始" !in screenTexts(activity))
        activity.onBackPressedDispatcher.onBackPressed()
        until(activity) { "开始校准" !in screenTexts(activity) }
        assertEquals(false, rideViewModel.uiState.value.postureCalibrationRequired)
        // Nothing waits for it any more: a device reporting its posture calibrated later starts no ride.
        (component.bleClientProvider.get() as BleHeartbeatManager).postureFlag.value = 2
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        assertEquals(RideState2.IDLE, sessionController.rideActivityFlow.value)
    }

    /** From the page's nav.toRide: GO, past the posture choice, starts a GPS ride; 8 fixes north, then the ride is paused. */
    private fun rideAndPause(): MainActivity {
        val activity = openRideScreen("{}")
        // GO offers the posture calibration first; skipping it starts the ride.
        click(activity, "GO")
        click(activity, "跳过并开始")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        assertEquals("active", backend.rides.rides().last().status)
        // A free ride names no route kind.
        assertEquals(null, (backend.rides.rides().last().request["routeKind"] as? JsonPrimitive)?.contentOrNull)

        (0 until 8).forEach { fix(it) }
        click(activity, "暂停")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.PAUSED && "继续" in screenTexts(activity) }
        return activity
    }

    /** After a ride ended on the riding screen, the next one, started from the dashboard and ended on the screen, is kept too. */
    @Test
    fun aRideStartedFromTheDashboardAfterOneEndedHereIsKept() {
        val activity = rideAndPause()
        click(activity, "结束")
        click(activity, "结束")
        until(activity) { backend.rides.rides().last().status == "finished" && "GO" in screenTexts(activity) }
        // The dashboard's start button (StartAction) starts the session itself.
        runBlocking { sessionController.startRide(true, null, null, false).getOrThrow() }
        until(activity) { "暂停" in screenTexts(activity) }
        (0 until 2).forEach { fix(it) }
        click(activity, "结束")
        click(activity, "结束")
        until(activity) { backend.rides.rides().takeLast(2).all { it.status == "finished" } && "GO" in screenTexts(activity) }
        assertEquals(2, runBlocking { (component.rideRepositoryProvider.get() as RideRepository).observeAllRides().first() }.size)
    }

    /** Job 25: a ride ended here while the backend is down waits in the outbox, and the login session is renewed for its sync; that renewal failing offers 重试, which renews it once the backend is back. */
    @Test
    fun aFinishHereWhileTheBackendIsDownRenewsTheSessionFromTheRetryDialog() {
        val activity = rideAndPause()
        val port = java.net.URI(backend.baseUrl()).port
        backend.stop()
        try {
            click(activity, "结束")
            click(activity, "结束")
            until(activity) { sessionController.rideActivityFlow.value == RideState2.FINISHED_PENDING_SYNC && "同步失败" in screenTexts(activity) }
        } finally {
            backend.start(port)
        }
        backend.requests.clear()
        click(activity, "重试")
        until(activity) { "POST /app/api/user/auth/token/refresh" in backend.requests && "同步失败" !in screenTexts(activity) }
    }

    /** Job 25: GO while the backend can't be reached opens no ride: the screen toasts why and offers GO again, which starts once the backend is back. */
    @Test
    fun aStartTheServerCanNotOpenIsToldAndGoStartsItLater() {
        val activity = openRideScreen("{}")
        val port = java.net.URI(backend.baseUrl()).port
        val toasts = ShadowToast.shownToastCount()
        val opened = backend.rides.rides().size
        backend.stop()
        try {
            click(activity, "GO")
            click(activity, "跳过并开始")
            until(activity) { ShadowToast.shownToastCount() > toasts && "GO" in screenTexts(activity) }
        } finally {
            backend.start(port)
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"))
        assertEquals(RideState2.IDLE, sessionController.rideActivityFlow.value)
        click(activity, "GO")
        click(activity, "跳过并开始")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        assertEquals(opened + 1, backend.rides.rides().size)
        assertEquals("active", backend.rides.rides().last().status)
    }

    /** A map that keeps what is on it (AMap's MapView has no map here). */
    private class DrawnMap : MapController {
        val shown = mutableSetOf<String>()
        private var added = 0
        override fun addPolyline(points: List<LatLngPoint>, width: Float, color: Int) = "line${added++}".also { shown += it }
        override fun addMarker(latLng: LatLngPoint, mode: MapMode) = "marker${added++}".also { shown += it }
        override fun createMarkerIcon(eps: RouteEndpointMarkerStyle): BitmapDescriptor = throw UnsupportedOperationException()
        override fun removePolyline(id: String) { shown -= id }
        override fun removeMarker(id: String) { shown -= id }
        override fun moveCameraTo(latLng: LatLngPoint) {}
        override fun setHeading(degrees: Float?) {}
        override fun zoomToFitAll() {}
        override fun selectAnnotation(id: String) {}
    }

    /** Taps the settings quick action: the upper of the two 38 dp buttons over the ride card (the back arrow is 38 dp too). */
    private fun tapSettings(activity: MainActivity) {
        val size = (38 * activity.resources.displayMetrics.density).toInt()
        nodes(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.size.width == size }
            .takeLast(2).first().config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The settings quick action offers the posture calibration mid-ride; skipping it leaves the ride as it was. */
    @Test
    fun skippingThePostureChoiceMidRideKeepsTheRide() {
        val activity = rideAndPause()
        tapSettings(activity)
        until(activity) { "跳过并开始" in screenTexts(activity) }
        click(activity, "跳过并开始")
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        assertEquals(RideState2.PAUSED, sessionController.rideActivityFlow.value)
        assertTrue(screenTexts(activity).toString(), "继续" in screenTexts(activity))
        assertEquals(8, tracker.getRawSamples().size)
        // While a finish is under way the action offers no choice, whose skip would start a ride.
        synchronized(slow) {
            click(activity, "结束")
            click(activity, "结束")
            until(activity) { rideViewModel.uiState.value.control == RideStatus.STOPPING }
            tapSettings(activity)
            settle()
            assertTrue("跳过并开始" !in screenTexts(activity))
        }
        // Nor while a pause is under way after the screen came back (the session still says riding).
        until(activity) { "GO" in screenTexts(activity) }
        click(activity, "GO")
        click(activity, "跳过并开始")
        until(activity) { "暂停" in screenTexts(activity) }
        synchronized(slow) {
            click(activity, "暂停")
            until(activity) { rideViewModel.uiState.value.control == RideStatus.PAUSING }
            rideViewModel.onLifecycleEvent(Lifecycle.Event.ON_RESUME)
            tapSettings(activity)
            settle()
            assertTrue("跳过并开始" !in screenTexts(activity))
        }
    }

    /** A mid-ride posture choice closed unanswered is forgotten: after the ride ends on the dashboard, which clears the riding screen's round, a calibration before the next ride starts it. */
    @Test
    fun aMidRidePostureChoiceClosedUnansweredLeavesTheNextCalibrationToStartTheRide() {
        val activity = rideAndPause()
        tapSettings(activity)
        until(activity) { "跳过并开始" in screenTexts(activity) }
        // The choice's back or outside tap.
        rideViewModel.dismissOptionsDialog()
        // Route guidance runs, as if AMap had accepted a route.
        rideViewModel.embeddedRideNavigator.navi = AMapNavi.getInstance(app)
        // The dashboard ends the ride: the riding screen drops its round, the guidance too.
        runBlocking { sessionController.submitFinishRide(FinishRideRequest(activeDurationSec = 20, distanceM = 80, trackPolyline = "_p~iF~ps|U")) {}.getOrThrow() }
        until(activity) { "GO" in screenTexts(activity) }
        assertEquals(null, rideViewModel.embeddedRideNavigator.navi)
        click(activity, "GO")
        click(activity, "进行校准")
        until(activity) { "开始校准" in screenTexts(activity) }
        (component.bleClientProvider.get() as BleHeartbeatManager).postureFlag.value = 2
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE }
    }

    /** On a first ride the screen asks for location; once granted, the map tracks and the ride takes its fixes. */
    @Test
    fun locationGrantedOnTheRidingScreenFeedsTheRide() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = openRideScreen("{}")
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        click(activity, "GO")
        click(activity, "跳过并开始")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        (0 until 4).forEach { fix(it) }
        until(activity) { tracker.getRawSamples().size == 4 }
        // The dashboard's device page pops the riding screen to the tabs; the ride goes on taking fixes.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("h5_pop_to_main", true))
        until(activity) { "GO" !in screenTexts(activity) && "暂停" !in screenTexts(activity) }
        fix(4)
        assertEquals(5, tracker.getRawSamples().size)
    }

    /** Job 25: GO waiting for the location permission, granted while location services are off, asks to turn them on and starts no ride. */
    @Test
    fun goGrantedLocationWhileItIsOffAsksToTurnItOnAndStartsNoRide() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = openRideScreen("{}")
        val opened = backend.rides.rides().size
        // The rider's answer to the screen's last location prompt, as the system's permission dialog hands it back.
        fun answer(granted: Boolean) {
            val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }.last { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
            val names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            if (granted) shadowOf(app).grantPermissions(*names)
            val result = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (granted) 0 else -1 })
            shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK, result)
        }
        // The rider refuses the screen's first prompt, then taps GO, which asks again.
        answer(false)
        click(activity, "GO")
        // Granted now, but location services are off: the screen asks for them instead of starting.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        answer(true)
        until(activity) { "去开启" in screenTexts(activity) }
        assertTrue(screenTexts(activity).toString(), "跳过并开始" !in screenTexts(activity))
        assertEquals(RideState2.IDLE, sessionController.rideActivityFlow.value)
        assertEquals(opened, backend.rides.rides().size)
    }

    /** A ride paused when the shell closed is offered when it opens again; continued, it keeps its track and its stops. */
    @Test
    fun aPausedRideLeftBehindIsContinuedWithItsTrack() {
        val activity = rideAndPause()
        // Resumed ~250 m on, ridden and paused again: the way between the two stretches is not counted.
        click(activity, "继续")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        (30 until 34).forEach { fix(it) }
        click(activity, "暂停")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.PAUSED && "继续" in screenTexts(activity) }
        val before = tracker.state.value.distanceMeters
        assertTrue(before in 100 until 150)

        withTheShellStartedAgain { again ->
            // Taken back while the device reports a standstill, the fixes count as they did.
            tracker.moving = false
            click(again, "继续骑行")
            waitFor { settle(); "未结束骑行" !in screenTexts(again) }
            assertEquals(12, tracker.getRawSamples().size)
            assertEquals(before, tracker.state.value.distanceMeters)
            tracker.moving = null
            // Resumed a minute later ~300 m on, the first fix starts a new stretch.
            advance(60_000)
            click(activity, "继续")
            until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE }
            fix(60)
            assertEquals(before, tracker.state.value.distanceMeters)
        }
    }

    /** The shell started again over the ride left behind: [block] runs once its 未结束骑行 prompt shows. */
    private fun withTheShellStartedAgain(block: (MainActivity) -> Unit) {
        val again = Robolectric.buildActivity(MainActivity::class.java, shellIntent).setup()
        try {
            // The new shell's riding-screen model finds the ride in the session store (Room, off the main thread).
            waitFor { settle(); "继续骑行" in screenTexts(again.get()) }
            block(again.get())
        } finally {
            again.destroy()
        }
    }

    /**
     * A running ride left behind whose screen takes a riding rider's fixes under the 未结束骑行 prompt is
     * not auto-paused there, and is continued with its clock from the ride's start.
     */
    @Test
    fun aRunningRideLeftBehindKeepsRunningAndItsClockThroughFixesUnderThePrompt() {
        val activity = rideAndPause()
        click(activity, "继续")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        advance(120_000)
        // A new process's tracker holds nothing; the map's fixes come before the tap.
        tracker.reset()
        withTheShellStartedAgain { again ->
            (40 until 48).forEach { fix(it) }
            assertEquals(RideState2.ACTIVE, sessionController.rideActivityFlow.value)
            click(again, "继续骑行")
            waitFor { settle(); "未结束骑行" !in screenTexts(again) }
            assertTrue(tracker.currentState().elapsedSecs >= 120)
            // The phone's last fix outlives the test: back where the routes of the next ones start.
            fix(0)
        }
    }

    /**
     * A ride the app still holds once its shell is swiped away counts the fixes that come then, and its
     * clock follows the session's pause and resume; paused under a new shell's 未结束骑行 prompt, it is
     * continued paused.
     */
    @Test
    fun aRideTheAppStillHoldsCountsItsFixesAndPausedUnderThePromptIsContinuedPaused() {
        val activity = rideAndPause()
        click(activity, "继续")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        // The rider swipes the shell away; the ride's services keep the app, and its tracker, running.
        controller.pause().stop().destroy()
        val ridden = tracker.getTotalDistance()
        (6 downTo 2).forEach { fix(it) }
        assertTrue(tracker.getTotalDistance() > ridden)
        runBlocking { sessionController.pauseRide() }
        assertTrue(tracker.currentState().isPaused)
        runBlocking { sessionController.resumeRide() }
        assertFalse(tracker.currentState().isPaused)
        withTheShellStartedAgain { again ->
            runBlocking { sessionController.pauseRide() }
            click(again, "继续骑行")
            waitFor { settle(); "未结束骑行" !in screenTexts(again) }
            assertTrue(tracker.currentState().isPaused)
        }
    }

    /** A running ride left behind and ended from the prompt leaves no ride to pause: 进行校准 before the next one counts down. */
    @Test
    fun aRideEndedFromThePromptLeavesTheNextCalibrationToCountDown() {
        val activity = rideAndPause()
        click(activity, "继续")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        withTheShellStartedAgain { again ->
            click(again, "结束骑行")
            waitFor { settle(); backend.rides.rides().last().status == "finished" && "未结束骑行" !in screenTexts(again) }
            rideViewModel.onOptionsPrimary()
            waitFor { settle(); rideViewModel.uiState.value.postureCalibrationCountdownRequired }
        }
    }

    /** A ride left paused that the session resumes under the 未结束骑行 prompt (as GPS auto-resume does) is continued with its clock running. */
    @Test
    fun aRideResumedUnderThePromptIsContinuedWithItsClockRunning() {
        rideAndPause()
        withTheShellStartedAgain { again ->
            // A new process's tracker holds nothing; the ride is taken back from the session store.
            tracker.reset()
            runBlocking { sessionController.resumeRide() }
            click(again, "继续骑行")
            waitFor { settle(); "未结束骑行" !in screenTexts(again) }
            val elapsed = tracker.currentState().elapsedSecs
            advance(5_000)
            assertTrue(tracker.currentState().elapsedSecs >= elapsed + 5)
            assertEquals(RideStatus.ACTIVE, rideViewModel.uiState.value.control)
        }
    }

    /**
     * A ride left paused by a killed process (its tracker holds nothing) is continued paused, with the time
     * ridden less its earlier pause; its clock stands, and ended, the backend gets that time.
     */
    @Test
    fun aPausedRideLeftByAKilledProcessIsContinuedPausedWithTheTimeRidden() {
        val activity = rideAndPause()
        // The session stamps its pauses on the data layer's clock (real time): a pause of 3 s, then ridden and paused again.
        val firstPause = runBlocking { sessionController.loadRideSummary() }!!.pausedAtMs!!
        waitFor { settle(); System.currentTimeMillis() >= firstPause + 3_000 }
        click(activity, "继续")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        click(activity, "暂停")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.PAUSED && "继续" in screenTexts(activity) }
        val left = runBlocking { sessionController.loadRideSummary() }!!
        assertTrue(left.pausedDurationMs >= 3_000)
        val ridden = ((left.pausedAtMs!! - left.startTime - left.pausedDurationMs) / 1000).toInt()
        // A new process's tracker holds nothing.
        tracker.reset()
        withTheShellStartedAgain { again ->
            click(again, "继续骑行")
            waitFor { settle(); "未结束骑行" !in screenTexts(again) }
            assertTrue(tracker.currentState().isPaused)
            assertEquals(ridden, tracker.currentState().elapsedSecs)
            advance(60_000)
            settle()
            assertEquals(ridden, tracker.currentState().elapsedSecs)
            click(activity, "结束")
            click(activity, "结束")
            until(activity) { backend.rides.rides().last().status == "finished" }
            assertEquals(ridden, backend.rides.rides().last().finish!!["activeDurationSec"]!!.jsonPrimitive.content.toInt())
        }
    }

    /** Coming back to the screen (ON_RESUME) while a finish, then the next start, waits for the backend keeps each under way. */
    @Test
    fun aFinishOrStartUnderWayKeepsItsStateWhenTheScreenComesBack() {
        val activity = rideAndPause()
        fun comesBackDuring(control: RideStatus, vararg taps: String) = synchronized(slow) {
            taps.forEach { click(activity, it) }
            until(activity) { rideViewModel.uiState.value.control == control }
            rideViewModel.onLifecycleEvent(Lifecycle.Event.ON_RESUME)
            assertEquals(control, rideViewModel.uiState.value.control)
        }
        // Back and 退出 while the resume is under way leave the ride's time and distance.
        val before = tracker.state.value
        synchronized(slow) {
            click(activity, "继续")
            until(activity) { rideViewModel.uiState.value.control == RideStatus.RESUMING }
            activity.onBackPressedDispatcher.onBackPressed()
            until(activity) { "退出骑行" in screenTexts(activity) }
            click(activity, "退出")
        }
        until(activity) { rideViewModel.uiState.value.control == RideStatus.ACTIVE }
        assertTrue(before.distanceMeters > 0.0 && tracker.state.value.distanceMeters == before.distanceMeters)
        comesBackDuring(RideStatus.STOPPING, "结束", "结束")
        until(activity) { backend.rides.rides().last().status == "finished" && "GO" in screenTexts(activity) }
        comesBackDuring(RideStatus.STARTING, "GO", "跳过并开始")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE }
    }

    /** A ride left behind and ended from the shell's prompt sends each of its points once. */
    @Test
    fun aRideLeftBehindEndedFromThePromptSendsEachPointOnce() {
        rideAndPause()
        withTheShellStartedAgain { again ->
            // The backend answers slowly: it holds each request for a second.
            synchronized(slow) {
                click(again, "结束骑行")
                val until = System.currentTimeMillis() + 1_000
                while (System.currentTimeMillis() < until) settle()
            }
            waitFor { settle(); backend.rides.rides().last().status == "finished" }
            val ride = backend.rides.rides().last()
            assertEquals(8, backend.rides.telemetry().filter { it.rideId == ride.telemetryRideId }.sumOf { it.points.size })
        }
    }

    @Test
    fun thePagesToRideOpensTheRidingScreenWhichShowsTheRideLive() {
        val activity = rideAndPause()
        // Mid-ride, the 数据 chip opens the riding dashboard over the screen.
        click(activity, "数据")
        until(activity) { generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == RidingDataV2Activity::class.java.name } }
        // A minute paused, moved on ~250 m: neither the time nor the way counts.
        advance(60_000)
        val before = tracker.state.value
        click(activity, "继续")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        assertTrue(tracker.state.value.elapsedSecs - before.elapsedSecs < 30)
        // A GPS jump ~300 m off (150 m/s) in the middle is dropped.
        (30 until 34).forEach { fix(it) }
        fix(60)
        (34 until 38).forEach { fix(it) }
        until(activity) { tracker.getRawSamples().size == 16 }
        assertTrue(tracker.state.value.distanceMeters - before.distanceMeters in 50 until 100)
        val stats = tracker.state.value
        assertEquals(19.8, stats.speedKmh, 0.01)
        until(activity) { formatDistanceKm(stats.distanceMeters) in screenTexts(activity) }
        assertTrue(String.format(Locale.ROOT, "%.1f", stats.speedKmh) in screenTexts(activity))

        // Stop, confirmed in the dialog: the ride is finished on the server with its distance, and
        // the dashboard, opened while the finish was under way, is closed.
        RidingDataV2Activity.isInForeground = false
        synchronized(slow) {
            click(activity, "结束")
            click(activity, "结束")
            until(activity) { rideViewModel.uiState.value.saved }
            RidingDataV2Activity.isInForeground = true
        }
        until(activity) { backend.rides.rides().last().status == "finished" && "GO" in screenTexts(activity) }
        assertEquals(stats.distanceMeters, backend.rides.rides().last().finish!!["distanceM"]!!.jsonPrimitive.content.toInt())
        until(activity) { generateSequence { shadowOf(activity).nextStartedActivity }.any { it.action == "com.valvivio.novuto.dashboard.CLOSE" } }

        // The finished ride is in the local rides table, which ride_history lists.
        shellNavController().navigate("ride_history")
        until(activity) { String.format("%.2f km", stats.distanceMeters / 1000.0) in screenTexts(activity).joinToString() }
    }

    /** Mid-ride, a fix AMap hands on at no position (0,0) is dropped by the map: the screen stays at the last real fix and the ride counts on. */
    @Test
    fun aFixAtNoPositionMidRideLeavesTheScreenAtTheLastRealFix() {
        val activity = openRideScreen("{}")
        click(activity, "GO")
        click(activity, "跳过并开始")
        until(activity) { sessionController.rideActivityFlow.value == RideState2.ACTIVE && "暂停" in screenTexts(activity) }
        (0 until 3).forEach { fix(it) }
        // The signal status the map's listener sends the screen for each fix AMap hands it, counted.
        val screenStatus = TrackingController.onStatus!!
        val handed = java.util.concurrent.atomic.AtomicInteger()
        TrackingController.onStatus = { handed.incrementAndGet(); screenStatus(it) }
        advance(2_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 0.000001; longitude = 0.000003; speed = 5.5f; altitude = 10.0; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // AMap's client hands it to the map's listener on a thread of its own.
        until(activity) { handed.get() == 1 }
        shadowOf(Looper.getMainLooper()).idle()
        // The screen keeps the last real fix as where the rider is (回到当前位置 centres there), and its marker stays.
        assertEquals(30.0002, rideViewModel.currentLocation!!.latitude, 1e-4)
        assertEquals(30.0, TrackingController.marker!!.position.latitude, 0.01)
        fix(3)
        until(activity) { tracker.getRawSamples().size >= 4 }
        assertEquals(listOf(30.0, 30.0, 30.0, 30.0), tracker.getRawSamples().map { Math.round(it.point.latitude).toDouble() })
        assertTrue(tracker.state.value.distanceMeters.toString(), tracker.state.value.distanceMeters in 20 until 50)
    }
}
