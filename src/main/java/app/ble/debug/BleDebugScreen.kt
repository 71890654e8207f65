/*
 * Shows the BLE debug page: a connection-state line, Scan and Stop buttons, and a list of found
 * devices. The outer overload gathers the state: the view model's UI state, the permission set, a
 * granted flag and a permission launcher. It passes these to the inner overload, which only lays
 * them out. Scan clicks go through ScanAction kind 0, which scans when the granted flag is true
 * and otherwise launches the permission request. Tapping a device goes through
 * ConnectDeviceAction, which asks the ride foreground service to connect.
 */
package app.ble.debug

import android.content.Context
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import app.route.DrawerStateHandler
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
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

/**
 * Stateless layout that gets every value from its caller. Reading uiState.value here makes it
 * recompose on each new UI state from the view model.
 */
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
        Text("State: ${uiState.value.connectionState}")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Button(
                onClick = remember(viewModel, launcher, permissions) {
                    ScanAction(viewModel, launcher, permissions, isScanning, 0)
                },
            ) {
                Text("Scan")
            }
            // Stopping only logs and calls stopService; the scan job and the isScanning flag in
            // the UI state are left as they are.
            OutlinedButton(
                onClick = {
                    viewModel.addLog("Stopping service")
                    context.stopService(Intent(context, RideBleForegroundService::class.java))
                },
            ) {
                Text("Stop")
            }
        }

        // weight(1f) gives the list whatever height the text and the button row leave in the
        // column.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Items are keyed by position; the scan collector keeps at most one entry per address.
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

/**
 * The "ble_debug" page: a back bar over [BleDebugScreen]. The scan button asks for the BLE
 * permissions until they are all granted.
 */
@Composable
internal fun BleDebugScreen(onBack: () -> Unit, viewModel: BleDebugViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val uiState = viewModel.uiState.collectAsState()
    // Chosen once: Android 12 (API 31, S) and above asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT,
    // and older versions ask for ACCESS_FINE_LOCATION alone.
    val permissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
    // Starts true only if every permission is already granted at first composition; after that it
    // is updated from the launcher's result.
    val granted = remember {
        mutableStateOf(permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED })
    }
    // Granted only when every permission was allowed (DrawerStateHandler kind 1).
    @Suppress("UNCHECKED_CAST")
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), DrawerStateHandler(granted.let { it as MutableState<Any?> }, 1))
    Scaffold(
        topBar = {
            Row(modifier = Modifier.statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
                Text("BLE Debug")
            }
        },
    ) { padding ->
        BleDebugScreen(padding, uiState, viewModel, context, launcher, permissions, granted)
    }
}
