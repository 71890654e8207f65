package app.planning

import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import app.map.NaviCallback
import app.route.NavigationViewModel
import app.screens.click
import app.screens.screenTexts
import app.screens.settle
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.NaviLatLng
import com.valvivio.novuto.ShellTestBase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 29: the shell's route_planning destination plans between two points, then guidance through
 * AMap's navigation page, whose callbacks (location changes, arrival) the test plays; the guided
 * ride is stored in Room.
 */
@RunWith(RobolectricTestRunner::class)
class RoutePlanningScreenTest : ShellTestBase() {
    @Test
    fun planAndGuideRide() {
        val activity = controller.setup().get()
        val navController = shellNavController()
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
