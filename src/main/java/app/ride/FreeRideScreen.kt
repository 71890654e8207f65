package app.ride

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import app.navigation.RideRoute
import app.ride6.RideScreen
import app.ride6.RideViewModel
import com.valvivio.novuto.calibration.PostureCalibrationActivity

/**
 * The "free_ride" destination (NavScreenLambda case 2): the riding screen for [route], which plans
 * a newly handed route at once, with the posture calibration opened over it when the page asked
 * for one ([openPostureCalibration], nav.openPostureCalibration).
 */
@Composable
fun FreeRideScreen(
    navController: NavHostController,
    route: RideRoute?,
    openPostureCalibration: Boolean,
    onOpenDevice: (String) -> Unit,
    onOpenRoutes: () -> Unit,
    onNoticeConfirm: () -> Unit,
    onSetupConfirm: () -> Unit,
    viewModel: RideViewModel,
) {
    val context = LocalContext.current
    // The page's requests stand on the entry below for one visit: the calibration opens once, and
    // the route goes when this screen is left back to that entry.
    val origin = remember { navController.previousBackStackEntry }
    LaunchedEffect(openPostureCalibration) {
        if (openPostureCalibration) {
            origin?.savedStateHandle?.remove<Any?>("openPostureCalibration")
            context.startActivity(Intent(context, PostureCalibrationActivity::class.java))
        }
    }
    DisposableEffect(origin) {
        onDispose { if (navController.currentBackStackEntry == origin) origin?.savedStateHandle?.remove<Any?>("routeRideNavigation") }
    }
    // A route this view model already holds (the same one handed back, or the screen composed
    // again after a configuration change) keeps its plan; only a new one starts at once.
    RideScreen(navController, route, remember { route != null && route != viewModel.pendingRouteRequest }, onOpenDevice, onOpenRoutes, onNoticeConfirm, onSetupConfirm, viewModel)
}
