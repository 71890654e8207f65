package app.route

import androidx.navigation.NavHostController

/**
 * Does nothing until rideSavedId is set. Back then returns to main with its state restored.
 */
internal fun NavigateToRideDetail(navController: NavHostController, uiState: RoutePlanningUiState) {
    val id = uiState.rideSavedId ?: return
    navController.navigate("ride_detail/$id") {
        popUpTo("main") { saveState = true }
        launchSingleTop = true
        restoreState    = true
    }
}
