package app.planning

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.bridge3.AppBridgeHandler
import app.map.NaviCallback
import app.navigation2.NavActionLambda
import app.route.NavigationViewModel
import app.screens.click
import app.screens.screenTexts
import app.screens.settle
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.NaviLatLng
import com.valvivio.novuto.AccountTestBase
import com.valvivio.novuto.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Job 29: the shell's route_planning destination plans between two points, then guidance through
 * AMap's navigation page, whose callbacks (location changes, arrival) the test plays; the guided
 * ride is stored in Room.
 */
@RunWith(RobolectricTestRunner::class)
class RoutePlanningScreenTest : AccountTestBase() {
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }

    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /** The shell's spinner keeps a frame pending; Compose's frame dispatcher outlives the test. */
    @After
    fun flushFrames() {
        controller.destroy()
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun planAndGuideRide() {
        val activity = controller.setup().get()
        // The shell's NavHostController, from the "nav" module the shell registered.
        waitFor { settle(); "nav" in app.bridge.handlers }
        val nav = app.bridge.handlers["nav"] as AppBridgeHandler
        val field = AppBridgeHandler::class.java.getDeclaredField("onRideRoute").apply { isAccessible = true }
        val navController = (field.get(nav) as NavActionLambda).navController
        navController.navigate("route_planning?origin_lat=31.2304&origin_lng=121.4737&dest_lat=31.2404&dest_lng=121.4737&dest_name=" + Uri.encode("外滩"))
        // AMap's route service is out of reach here: planning ends with the code's own message.
        val planned = listOf("路线规划失败，请稍后重试", "我的位置", "重选", "骑行", "距离未知", "开始骑行")
        waitFor { settle(); screenTexts(activity).containsAll(planned) }
        val viewModel = ViewModelProvider(navController.currentBackStackEntry!!)[NavigationViewModel::class.java]

        // The start button hands the planned ride to AMap's ride navigation page.
        click(activity, "开始骑行")
        assertTrue(viewModel.state.value.isNavigating)

        // The page reports five fixes 0.001 degree (~111 m) apart, then the arrival.
        val launcher = viewModel.naviLauncher
        val callback = NaviCallback(launcher, launcher.rideStatsLifecycle.state.currentSessionId, viewModel, app)
        repeat(5) { step ->
            callback.onLocationChange(AMapNaviLocation().apply { coord = NaviLatLng(31.2304 + step * 0.001, 121.4737); speed = 20f })
        }
        callback.onArriveDestination(true)
        var saved: Long? = null
        waitFor { settle(); saved = viewModel.state.value.rideSavedId; saved != null }
        val (ride, points) = runBlocking { viewModel.repository.loadRide(saved!!)!! }
        assertEquals(5, points.size)
        assertTrue(ride.distanceMeters.toString(), ride.distanceMeters in 440..450)
        assertEquals(false, viewModel.state.value.isNavigating)
    }
}
