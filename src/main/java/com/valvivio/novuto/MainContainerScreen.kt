package com.valvivio.novuto

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import app.navigation2.CalibrationRecoveryScreen
import app.ride.ui.ReceiverRouter

/**
 * 主容器：MainActivity's content, the home scaffold (CalibrationRecoveryScreen) on [navController]:
 * the shell's nav graph (NavHostLambda) with the tabs' bottom bar. A deep link's hash route
 * (RouteHandler) opens in the home tab and is consumed once loading; [onNavigateToMall] is the main
 * destination's mall entry.
 */
@Composable
fun MainContainerScreen(
    navController: NavHostController,
    homeViewModel: DefaultActionsViewModel,
    onNavigateToMall: () -> Unit,
) {
    CalibrationRecoveryScreen(
        onBack = { path -> ReceiverRouter(3, Unit)(path) },
        content = onNavigateToMall,
        navController = navController,
    )
}
