package app.navigation2

import android.content.Intent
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import app.bridge3.MainShell
import app.ride6.RideViewModel
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryType
import home.HomeUiState
import kotlinx.coroutines.launch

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
            // RideActionTask kind 0 (held with ride6): the recovered ride on the riding screen.
            { navController.navigate("free_ride") },
        )

        // A calibration the rider left unfinished (CalibrationRecoveryStore) is offered again over
        // the shell: continue it where it was, or end it on the device.
        val recovery: HomeCalibrationRecoveryViewModel = hiltViewModel()
        val recoveryState by recovery.uiState.collectAsState()
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        LaunchedEffect(recovery) { recovery.state.value = HomeCalibrationRecoveryUiState(recovery.recoveryStore.current()) }
        CalibrationRecoveryPrompt(
            recoveryState,
            {
                val record = recoveryState.record!!
                recovery.state.value = HomeCalibrationRecoveryUiState()
                context.startActivity(
                    if (record.type == CalibrationRecoveryType.POSTURE) {
                        Intent().setClassName(context, "com.valvivio.novuto.calibration.PostureCalibrationActivity")
                    } else {
                        Intent().setClassName(context, "com.valvivio.novuto.ble.CalibratingActivity")
                            .putExtra("calibration_vehicle_type", record.vehicleType ?: 0)
                    },
                )
            },
            {
                val record = recoveryState.record!!
                recovery.state.value = recoveryState.copy(ending = true, error = null)
                scope.launch { endCalibrationRecoveryAction(record, recovery) }
            },
        )
    }
}
