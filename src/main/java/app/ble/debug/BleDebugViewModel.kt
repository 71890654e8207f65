/*
 * Keeps the BLE debug page's state in one StateFlow that collectors and click actions replace
 * through copy. On creation it starts two coroutines in viewModelScope, one for connection state
 * and one for client messages, and both run until the view model is cleared.
 */
package app.ble.debug

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ride3.BleClient
import bluetooth2.BleScanner
import app.ride3.ConnectionState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
internal class BleDebugViewModel @Inject constructor(
	val client: BleClient,
	val scanner: BleScanner,
) : ViewModel() {

	/**
	 * Mutable source written by the collectors and ScanAction; the UI reads it through uiState.
	 */
	val stateFlow = MutableStateFlow(
		BleDebugUiState(ConnectionState.DISCONNECTED, emptyList(), emptyList(), false),
	)
	val uiState: StateFlow<BleDebugUiState> = stateFlow.asStateFlow()
	/**
	 * Current scan collection; ScanAction cancels it before starting another.
	 */
	var scanJob: Job? = null

	init {
		viewModelScope.launch {
			collectDevices()
		}
		viewModelScope.launch {
			collectLogs()
		}
	}

	/**
	 * Appends atomically through update and keeps the newest 200 lines: with 200 stored, adding
	 * one drops the oldest.
	 */
	fun addLog(message: String) {
		stateFlow.update { state ->
			state.copy(logs = (state.logs + message).takeLast(200))
		}
	}
}
