package app.ble.debug

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvivio.novuto.core.ble.service.RideBleForegroundService

@Composable
internal fun BleDebugScreen(
    padding: PaddingValues,
    uiState: State<BleDebugUiState>,
    viewModel: BleDebugViewModel,
    context: Context,
    launcher: ActivityResultLauncher<Array<String>>,
    permissions: Array<String>,
    isScanning: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .padding(padding)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Reading uiState.value here makes this screen recompose on every state change.
        Text("State: ${uiState.value.connectionState}")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Button(
                onClick = remember(viewModel, launcher, permissions) {
                    // Kind 0 selects the scan branch. It reads isScanning at click time: if true
                    // it scans, otherwise it asks for permissions.
                    ScanAction(viewModel, launcher, permissions, isScanning, 0)
                },
            ) {
                Text("Scan")
            }
            // Only the foreground service is stopped. Scan state in the view model is left as it
            // is.
            OutlinedButton(
                onClick = {
                    viewModel.addLog("Stopping service")
                    context.stopService(Intent(context, RideBleForegroundService::class.java))
                },
            ) {
                Text("Stop")
            }
        }

        // Weight makes the list take the height left over after the header row.
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(uiState.value.devices) { device ->
                Button(
                    onClick = ConnectDeviceAction(viewModel, device, context),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("${device.name} • ${device.address}")
                }
            }
        }
    }
}
