@file:JvmName("HomeRecoveryScreens")

// The home screen's generation of HomeCalibrationRecoveryContent: its scaffold and the ride
// recovery prompt need HomeBottomBar, HomeNavHost and home.HomeUiState, which exist nowhere, so
// this part is held out of the build (README); the calibration prompt stands in
// HomeCalibrationRecoveryContent.kt.

package app.navigation2

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.dialog.alertDialog as AppAlertDialog
import home.HomeUiState

@Composable
fun CalibrationRecoveryScreen(
    onBack: (String) -> Unit,
    content: () -> Unit,
) {
    val navController = rememberNavController()
    val screenState by RouteHandler.hashRouteFlow.collectAsState()
    val returnToMain by RouteHandler.popToMainFlow.collectAsState()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val route = backStackEntry?.destination?.route
    // The bottom bar only gets the entry while the main destination is shown
    val mainEntry = backStackEntry?.takeIf { it.destination.route == "main" }
    // Keyed on the flag and the route, so each route change while returnToMain is true pops again;
    // main itself stays on the stack.
    LaunchedEffect(returnToMain, route) {
        // A null route means no entry yet, and skipping when already on main avoids a pointless
        // pop.
        if (returnToMain && route != null && route != "main") {
            navController.popBackStack("main", inclusive = false)
        }
    }
    Scaffold(
        bottomBar = { HomeBottomBar(mainEntry, navController) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        HomeNavHost(
            navController = navController,
            screenState = screenState,
            innerPadding = innerPadding,
            onBack = onBack,
            content = content,
        )
    }
}

@Composable
fun RideRecoveryPrompt(
    uiState: HomeUiState,
    title: () -> Unit,
    content: () -> Unit,
    onRecoveryChecked: () -> Unit,
) {
    // Runs once per distinct rideRecoveryResult, and a null result never triggers the callback.
    LaunchedEffect(uiState.rideRecoveryResult) {
        if (uiState.rideRecoveryResult != null) {
            onRecoveryChecked()
        }
    }
    val hasUnfinishedRide = uiState.hasUnfinishedRide
    val endingRide = uiState.endingRide
    val resumingRide = uiState.resumingRide
    // No dialog unless a ride is pending or being resumed or ended.
    if (!hasUnfinishedRide && !resumingRide && !endingRide) {
        return
    }
    // Progress states win over hasUnfinishedRide, so the question is hidden during work.
    if (resumingRide || endingRide) {
        AppAlertDialog(
            title = "未结束骑行",
            message = if (resumingRide) "正在恢复上次骑行，请稍候…" else "正在结束上次骑行，请稍候…",
            onDismissRequest = {},
            content = { CircularProgressIndicator() },
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        )
    } else {
        AppAlertDialog(
            title = "未结束骑行",
            message = "检测到上次骑行尚未结束，是否继续？",
            onDismissRequest = {},
            confirmText = "继续骑行",
            dismissText = "结束骑行",
            onConfirm = title,
            onDismiss = content,
            dismissOnClickOutside = false,
        )
    }
}
