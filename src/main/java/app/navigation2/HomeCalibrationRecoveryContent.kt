/*
 * Hosts the navigation graph in a scaffold with a bottom bar, and pops back to the main
 * destination when RouteHandler asks for it. The two recovery dialogs work the same way. While an
 * end or resume is running, each shows a progress dialog that cannot be dismissed. Otherwise each
 * asks a question, with continue and end buttons wired to the caller's callbacks.
 */
@file:JvmName("HomeCalibrationRecoveryContent")

package app.navigation2

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryType
import app.dialog.alertDialog as AppAlertDialog
import home.HomeUiState

@Composable
fun CalibrationRecoveryScreen(
    onBack: (String) -> Unit,
    content: () -> Unit,
    navController: NavHostController = rememberNavController(),
) {
    // The hash route state is passed straight into HomeNavHost, so route changes there recompose
    // the graph.
    val screenState by RouteHandler.hashRouteFlow.collectAsState()
    val returnToMain by RouteHandler.popToMainFlow.collectAsState()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is null until the back stack has its first entry, and the effect below waits for it.
    val route = backStackEntry?.destination?.route
    // The bottom bar only gets the entry while the main destination is shown
    val mainEntry = backStackEntry?.takeIf { it.destination.route == "main" }
    LaunchedEffect(returnToMain, route) {
        if (returnToMain && route != null && route != "main") {
            // With inclusive false, main itself stays on the stack and becomes the visible
            // destination.
            navController.popBackStack("main", inclusive = false)
        }
        // The flag is consumed (RouteHandler only ever sets it) once there is an entry, so the next
        // such link pops again and a back stack still being restored is popped when it comes.
        if (returnToMain && route != null) RouteHandler.popToMainFlow.value = false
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
fun CalibrationRecoveryPrompt(
    uiState: HomeCalibrationRecoveryUiState,
    title: () -> Unit,
    content: () -> Unit,
) {
    // With no record, nothing is drawn, so resetting the state to its defaults hides the dialog.
    val record = uiState.record ?: return
    // While ending, back presses and outside clicks are ignored, so the user waits for the stop to
    // finish.
    if (uiState.ending) {
        AppAlertDialog(
            title = "未结束校准",
            message = "正在结束上次校准，请稍候…",
            onDismissRequest = {},
            content = { CircularProgressIndicator() },
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        )
        return
    }
    // A stored error replaces the question, so after a failed end the user sees why and can choose
    // again.
    val message = uiState.error
        ?: "检测到上次${if (record.type == CalibrationRecoveryType.POSTURE) "姿态" else "安装位置"}校准尚未结束，是否继续？"
    // The dismiss request does nothing and outside clicks are off, so only the buttons close it:
    // confirm runs title and dismiss runs content.
    AppAlertDialog(
        title = "未结束校准",
        message = message,
        onDismissRequest = {},
        confirmText = "继续校准",
        dismissText = "结束校准",
        onConfirm = title,
        onDismiss = content,
        dismissOnClickOutside = false,
    )
}

@Composable
fun RideRecoveryPrompt(
    uiState: HomeUiState,
    title: () -> Unit,
    content: () -> Unit,
    onRecoveryChecked: () -> Unit,
) {
    // Keyed on the result, so onRecoveryChecked runs once for each new non-null result and not on
    // every recomposition.
    LaunchedEffect(uiState.rideRecoveryResult) {
        if (uiState.rideRecoveryResult != null) {
            onRecoveryChecked()
        }
    }
    val hasUnfinishedRide = uiState.hasUnfinishedRide
    val endingRide = uiState.endingRide
    val resumingRide = uiState.resumingRide
    if (!hasUnfinishedRide && !resumingRide && !endingRide) {
        return
    }
    // A busy state wins over the question even while hasUnfinishedRide is still true.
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
