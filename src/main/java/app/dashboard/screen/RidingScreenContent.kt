/*
 * Lays out the riding view with the reconnect dialog over it. The dialog's state comes from the
 * navigation view model's overlay flow, and its close and retry actions call back into that
 * overlay.
 */
package app.dashboard.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import app.dialog.BleReconnectDialog
import app.download.RideComposables
import app.theme.ThemeProvider
import com.valvivio.novuto.dashboard.RidingDataV2Activity

/**
 * Main riding screen content Composable.
 */
@Composable
fun RidingScreenContent(activity: RidingDataV2Activity) {
    ThemeProvider(false) {
        // Each new overlay value recomposes the dialog, while the ride view reads the riding view
        // model itself.
        val overlayState = activity.navViewModel.value.overlay.stateFlow.collectAsState()

        Box(Modifier.fillMaxSize()) {
            // Back and the navigation button both finish the activity (the navigation screen is below it).
            RideComposables.RideScreen(
                    onBack = activity::finish,
                    onOpenNavigation = activity::finish,
                    onOpenInstallationCalibration = activity::openInstallationCalibration,
                    rideViewModel = activity.ridingViewModel.value,
            )
            
            // Declared after the ride screen in the Box, so it is drawn on top of it.
            BleReconnectDialog(
                state = overlayState.value,
                onClose = activity.navViewModel.value.overlay::markPaused,
                onOpenDeviceDetail = activity::openDeviceDetail,
                onRetry = activity.navViewModel.value.overlay::startReconnect,
            )
        }
    }
}
