package app.dashboard.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import app.dialog.showReconnectDialog
import app.download.RideComposables
import app.theme.ThemeProvider
import com.valvivio.novuto.dashboard.RidingDataV2Activity

/**
 * Main riding screen content Composable.
 */
@Composable
fun RidingScreenContent(activity: RidingDataV2Activity) {
    ThemeProvider(false) {
        // Collecting here recomposes this screen whenever the overlay flow emits; the latest value
        // drives the reconnect dialog's waiting flag.
        val overlayState = activity.navViewModel.value.overlay.stateFlow.collectAsState()

        Box(Modifier.fillMaxSize()) {
            // Back and close both finish the activity; reset only writes a log line.
            RideComposables.RideScreen(
                    onBack = activity::finish,
                    onClose = activity::finish,
                    onReset = {
                        activity.ridingViewModel.value.logger.log("onReset called")
                    },
                    errorCode = null,
                    modifier = null
            )
            
            // Declared after RideScreen inside the Box, so the dialog draws on top of it.
            showReconnectDialog(
                waiting = overlayState.value,
                onCancel = activity.navViewModel.value.overlay::dismissByUser,
                onGoToDeviceSettings = activity::openDeviceDetail,
                onGoBack = activity.navViewModel.value.overlay::dismissRideFallback,
            )
        }
    }
}
