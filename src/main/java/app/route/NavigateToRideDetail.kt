package app.route

import androidx.navigation.NavHostController

/**
 * Does nothing until rideSavedId is set. Back then returns to home with its state restored.
 */
private fun NavigateToRideDetail(navController: NavHostController, uiState: RoutePlanningUiState) {
    val id = uiState.rideSavedId ?: return
    navController.navigate("ride_detail/$id") {
        popUpTo("home") { saveState = true }
        launchSingleTop = true
        restoreState    = true
    }
}
