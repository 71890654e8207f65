package app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ride3.BleClient
import app.ride3.BleHeartbeatManager
import app.ride3.DeviceStore
import app.ride6.isLocationEnabled
import bluetooth2.BleScanner
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Whether the phone's Bluetooth and location services are on; null until first read. */
data class DeviceUiState(
    val bluetoothEnabled: Boolean?,
    val locationEnabled: Boolean?,
)

/**
 * The phone side of the ride device for the dashboard: the Bluetooth state as the app's BLE
 * client sees it, the location services' state, and a search for the bound device that connects
 * it through the BLE client when found.
 */
@HiltViewModel
class DeviceViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val bleClient: BleClient,
    private val scanner: BleScanner,
    private val deviceStore: DeviceStore,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(DeviceUiState(null, null))
    val uiState: StateFlow<DeviceUiState> = mutableUiState.asStateFlow()
    private var scanJob: Job? = null

    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mutableUiState.update { it.copy(locationEnabled = isLocationEnabled(context)) }
        }
    }

    init {
        viewModelScope.launch {
            (bleClient as BleHeartbeatManager).bluetoothEnabledFlow.collect { enabled ->
                mutableUiState.update { it.copy(bluetoothEnabled = enabled) }
            }
        }
        context.registerReceiver(locationReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        mutableUiState.update { it.copy(locationEnabled = isLocationEnabled(context)) }
    }

    /**
     * Looks for the bound device for up to [SCAN_MS]; a device found is connected. A failed connect
     * leaves the link as it is, as the other connects do. With Bluetooth off nothing is scanned,
     * as the ride's own scan does: the scan would fail in the scanner's shared flow.
     */
    fun startScan() {
        scanJob?.cancel()
        if (!bleClient.isBluetoothEnabled()) return
        scanJob = viewModelScope.launch {
            val device = deviceStore.loadDevice() ?: return@launch
            val found = withTimeoutOrNull(SCAN_MS) { scanner.scanForDevice(device) } ?: return@launch
            runCatching { bleClient.connectDevice(found) }
        }
    }

    fun stopScan() {
        scanJob?.cancel()
        scanJob = null
    }

    override fun onCleared() {
        context.unregisterReceiver(locationReceiver)
    }

    companion object {
        const val SCAN_MS = 10_000L
    }
}
