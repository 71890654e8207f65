package app.navigation2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import app.bridge3.MainShell
import app.ride.ui.ReferenceAction
import app.ride6.RideViewModel
import home.HomeUiState

/**
 * The "main" destination (NavHostLambda case 0): the H5 tabs ([MainShell]) with the deep link
 * [screenState] opened in the home tab and handed to [onBack] once loading, the mall entry
 * ([content]), and the prompts for a ride and a calibration left unfinished. The riding screen's
 * view model lives on this entry, so the free_ride destination continues what the prompt resumes.
 */
class MainRouteContent(
    val content: () -> Unit,
    val onBack: (String) -> Unit,
    val navController: NavHostController,
    val screenState: State<String?>,
) {
    @Composable
    fun Content() {
        Box(modifier = Modifier.fillMaxSize()) {
            MainShell(navController, null, {}, screenState.value, onBack, hiltViewModel())
            TextButton(onClick = content, modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(end = 8.dp)) {
                Text("商城")
            }
        }

        val rideViewModel: RideViewModel = hiltViewModel()
        val ride by rideViewModel.uiState.collectAsState()
        RideRecoveryPrompt(
            HomeUiState(ride.endingPreviousRide, ride.restoringPreviousRide, ride.unfinishedRideChoiceRequired, ride.openRecoveredRideScreen.takeIf { it }),
            rideViewModel::continuePreviousRide,
            rideViewModel::finishUnfinishedRide,
            // RideActionTask kind 0: the recovered ride on the riding screen, asked for once.
            { RideActionTask(rideViewModel, navController, 0).invoke() },
        )

        // A calibration the rider left unfinished (CalibrationRecoveryStore) is offered again over
        // the shell: continue it where it was, or end it on the device.
        val recovery: HomeCalibrationRecoveryViewModel = hiltViewModel()
        val recoveryHolder = recovery.uiState.collectAsState()
        val recoveryState by recoveryHolder
        val context = LocalContext.current
        // The stored record is read again (ReferenceAction kind 3).
        LaunchedEffect(recovery) { ReferenceAction(recovery, 3)() }
        CalibrationRecoveryPrompt(
            recoveryState,
            // CalibrationActionRunner kind 0: a posture calibration goes on over the riding screen,
            // an installation one on the calibrating screen; the prompt closes.
            {
                CalibrationActionRunner(rideViewModel, context, recoveryHolder, 0).invoke()
                recovery.state.value = HomeCalibrationRecoveryUiState()
            },
            // Ending it (ReferenceAction kind 5) needs the device it ran on: connected and the one
            // stored; otherwise the record is dropped.
            { ReferenceAction(recovery, 5)() },
        )
    }
}
