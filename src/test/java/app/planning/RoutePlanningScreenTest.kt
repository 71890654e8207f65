package app.planning

import android.Manifest
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import com.valvivio.novuto.MainActivity
import app.ride4.DragHandleView
import app.ride4.RideStatsPanel
import app.login.SingletonComponentImpl
import app.map.LatLngPoint
import app.route.NavigationViewModel
import app.screens.click
import app.screens.screenTexts
import app.screens.settle
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.NaviLatLng
import com.valvivio.novuto.ShellTestBase
import com.valvivio.novuto.core.data.NovutoDatabase
import com.valvivio.novuto.dashboard.RidingDataV2Activity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 29 from the app's start: a signed-in rider (the login recorded the privacy agreement AMap's
 * SDKs wait for) opens the shell's route_planning destination, which plans with AMap's navigation
 * SDK and shows its answer; the start button hands the ride to AMap's navigation page, and what the
 * page reports to the app's callback becomes a ride stored in Room.
 */
@RunWith(RobolectricTestRunner::class)
class RoutePlanningScreenTest : ShellTestBase() {
    @Test
    fun planAndGuideRide() {
        accounts.createUser(phone = "13800000004", password = "secret1")
        runBlocking { authRepository.pwdLogin("13800000004", "secret1", true) }
        val activity = controller.setup().get()
        val navController = shellNavController()
        navController.navigate("route_planning?origin_lat=31.2304&origin_lng=121.4737&dest_lat=31.2404&dest_lng=121.4737&dest_name=" + Uri.encode("外滩"))
        // The navigation SDK starts (it refuses without the privacy consent) and takes the request,
        // but its route engine is native code the JVM can't load: calculateRideRoute answers false,
        // and planning ends with the app's failure message.
        val planned = listOf("⚠ 路线规划失败，请稍后重试", "我的位置", "重选", "骑行", "距离未知", "开始骑行")
        waitFor { settle(); screenTexts(activity).containsAll(planned) }
        // The warning closes.
        click(activity, "关闭")
        waitFor { settle(); "⚠ 路线规划失败，请稍后重试" !in screenTexts(activity) }
        AMapNavi.getInstance(app)
        val viewModel = ViewModelProvider(navController.currentBackStackEntry!!)[NavigationViewModel::class.java]

        // The start button hands the planned ride and the app's callback to AMap's navigation page.
        click(activity, "开始骑行")
        assertTrue(viewModel.state.value.isNavigating)
        // On a phone that page is an activity of the library, which the app declares (the library
        // swallows the failed start), as it declares the location SDK's service.
        app.packageManager.getActivityInfo(ComponentName(app, "com.amap.api.navi.AmapRouteActivity"), 0)
        app.packageManager.getServiceInfo(ComponentName(app, "com.amap.api.location.APSService"), 0)
        val page = AmapNaviPage.getInstance().callback
        // The page holds the app's middle view (here in the shell's window, as the page would in
        // its own); attached, it mounts the stats overlay, whose handle swiped up opens the stats
        // sheet, and the sheet's right icon opens the dashboard while no ride is active.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(page.customMiddleView)
        settle()
        page.onStartNavi(0)
        val handle = views(activity.window.decorView).filterIsInstance<DragHandleView>().single()
        drag(handle, 10, 500f, 300f)
        val panel = views(activity.window.decorView).filterIsInstance<RideStatsPanel>().single()
        val dashboardIcon = views(panel).filterIsInstance<ImageButton>().first { it.isClickable && it.drawable != null }
        while (shadowOf(app).nextStartedActivity != null) Unit
        dashboardIcon.performClick()
        assertEquals(RidingDataV2Activity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Flung down, the sheet closes to its handle; swiped open again, the handle goes away.
        settle()
        drag(panel, 10, 100f, 400f, 700f)
        settle()
        assertEquals(View.VISIBLE, handle.visibility)
        drag(handle, 10, 500f, 300f)
        assertEquals(View.GONE, handle.visibility)
        // Dragged down a little and let go slowly, the open sheet springs back.
        settle()
        drag(panel, 1000, 100f, 150f, 150f)
        settle()
        assertEquals(0f, panel.translationY)

        // The page (its engine is native too, so the test speaks for it) reports five fixes 0.001
        // degree (~111 m) apart, then the arrival.
        repeat(5) { step ->
            page.onLocationChange(AMapNaviLocation().apply { coord = NaviLatLng(31.2304 + step * 0.001, 121.4737); speed = 20f })
        }
        page.onArriveDestination(true)
        var saved: Long? = null
        waitFor { settle(); saved = viewModel.state.value.rideSavedId; saved != null }
        // The saved ride opens in its detail screen, above the shell's main page.
        waitFor { settle(); navController.currentDestination?.route == "ride_detail/{rideId}" }
        assertEquals(saved.toString(), navController.currentBackStackEntry!!.arguments?.getString("rideId"))
        assertEquals("main", navController.previousBackStackEntry?.destination?.route)
        val (ride, points) = runBlocking { viewModel.repository.loadRide(saved!!)!! }
        assertEquals(5, points.size)
        assertTrue(ride.distanceMeters.toString(), ride.distanceMeters in 440..450)
        assertEquals(false, viewModel.state.value.isNavigating)
    }

    /** Back out of AMap's navigation page mid-ride: the start button comes back, no ride is saved, and a new start opens the page again. */
    @Test
    fun leavingTheNavigationPageMidRideGivesBackTheStart() {
        val (activity, navController, viewModel) = planningScreen("13800000005")
        startRiding(activity)
        val page = AmapNaviPage.getInstance().callback
        page.onStartNavi(0)
        page.onLocationChange(AMapNaviLocation().apply { coord = NaviLatLng(31.2304, 121.4737); speed = 20f })

        page.onExitPage(0)
        waitFor { settle(); screenTexts(activity).contains("开始骑行") }
        assertEquals(false, viewModel.state.value.isNavigating)
        assertEquals(null, viewModel.state.value.rideSavedId)
        assertEquals(emptyList<Any>(), runBlocking { viewModel.repository.observeAllRides().first() })
        assertEquals("route_planning", navController.currentDestination?.route?.substringBefore('?'))
        click(activity, "开始骑行")
        assertTrue(viewModel.state.value.isNavigating)
    }

    /** A ride that can't be stored on arrival is told on the planning screen, and the page's next arrival stores it. */
    @Test
    fun aRideThatCanNotBeSavedOnArrivalIsToldAndTheNextArrivalSavesIt() {
        val (activity, navController, viewModel) = planningScreen("13800000006")
        click(activity, "开始骑行")
        val page = AmapNaviPage.getInstance().callback
        page.onStartNavi(0)
        repeat(2) { step -> page.onLocationChange(AMapNaviLocation().apply { coord = NaviLatLng(31.2304 + step * 0.001, 121.4737); speed = 20f }) }
        // The rides table can't be written at the arrival: the failure is told and nothing is saved.
        val db = ((app.generatedComponent() as SingletonComponentImpl).databaseProvider.get() as NovutoDatabase).openHelper.writableDatabase
        db.execSQL("ALTER TABLE rides RENAME TO rides_away")
        page.onArriveDestination(true)
        waitFor { settle(); screenTexts(activity).any { it.startsWith("⚠ 结束骑行失败：") } }
        assertEquals(null, viewModel.state.value.rideSavedId)

        // With the table back, the page's next arrival saves the ride and opens its detail.
        db.execSQL("ALTER TABLE rides_away RENAME TO rides")
        page.onArriveDestination(true)
        waitFor { settle(); navController.currentDestination?.route == "ride_detail/{rideId}" }
        assertEquals(2, runBlocking { viewModel.repository.loadRide(viewModel.state.value.rideSavedId!!)!! }.second.size)
    }

    /** AMap's navigation page can't start its SDK: the planning screen says so, gives back the start button, and a new start opens the page again. */
    @Test
    fun aNavigationPageWhoseSdkFailsToStartIsToldAndTheStartComesBack() {
        val (activity, _, viewModel) = planningScreen("13800000007")
        startRiding(activity)

        AmapNaviPage.getInstance().callback.onInitNaviFailure()
        waitFor { settle(); screenTexts(activity).containsAll(listOf("⚠ 高德导航 SDK 初始化失败", "开始骑行")) }
        assertEquals(false, viewModel.state.value.isNavigating)
        assertEquals(emptyList<Any>(), runBlocking { viewModel.repository.observeAllRides().first() })
        click(activity, "开始骑行")
        assertTrue(viewModel.state.value.isNavigating)
    }

    /** With no destination the start is refused; 重选 takes the rider's last fix, GPS before network, as the origin. */
    @Test
    fun withoutADestinationTheStartIsRefusedAndResetTakesTheLastFix() {
        val (activity, _, viewModel) = planningScreen("13800000008", "route_planning")
        assertTrue(screenTexts(activity).containsAll(listOf("我的位置", "距离未知")))
        click(activity, "开始骑行")
        assertTrue("⚠ 请先选择终点" in screenTexts(activity))
        assertEquals(false, viewModel.state.value.isNavigating)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        listOf(LocationManager.GPS_PROVIDER to 31.2, LocationManager.NETWORK_PROVIDER to 30.0).forEach { (provider, lat) ->
            locations.setProviderEnabled(provider, true)
            locations.setLastKnownLocation(provider, Location(provider).apply { latitude = lat; longitude = 121.4 })
        }
        click(activity, "重选")
        assertEquals(LatLngPoint(31.2, 121.4), viewModel.state.value.origin)
    }

    /** A vertical drag through [ys], [stepMs] apart: down at the first, up at the last. */
    private fun drag(view: View, stepMs: Long, vararg ys: Float) = ys.forEachIndexed { i, y ->
        val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; ys.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
        view.dispatchTouchEvent(MotionEvent.obtain(0, i * stepMs, action, 100f, y, 0))
    }

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** 开始骑行 tapped: AMap's navigation page opens over the planning screen, whose start button goes. */
    private fun startRiding(activity: MainActivity) {
        click(activity, "开始骑行")
        settle()
        assertTrue("开始骑行" !in screenTexts(activity))
    }

    /** Signed in as [phone], the shell's [route] (planning to 外滩) once it offers 开始骑行: the shell, its nav controller and the screen's view model. */
    private fun planningScreen(
        phone: String,
        route: String = "route_planning?origin_lat=31.2304&origin_lng=121.4737&dest_lat=31.2404&dest_lng=121.4737&dest_name=" + Uri.encode("外滩"),
    ): Triple<MainActivity, NavController, NavigationViewModel> {
        accounts.createUser(phone = phone, password = "secret1")
        runBlocking { authRepository.pwdLogin(phone, "secret1", true) }
        val activity = controller.setup().get()
        val navController = shellNavController()
        navController.navigate(route)
        waitFor { settle(); screenTexts(activity).contains("开始骑行") }
        AMapNavi.getInstance(app)
        return Triple(activity, navController, ViewModelProvider(navController.currentBackStackEntry!!)[NavigationViewModel::class.java])
    }
}
