/*
 * Holds four untyped arguments and casts them back according to kind. Kind 0 is the BLE debug Scan
 * button: it scans when the screen's granted flag is true and otherwise asks for permissions. Kind
 * 1 ends a ride, and any other kind opens routes after a long enough swipe.
 */
package app.ble.debug

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import app.ride6.FreeRideUiState
import app.ride6.PageSwitchSwipeSpec
import app.ride6.RideViewModel
import app.ride6.SwipeAxis
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// One click handler shared by several screens; kind selects which one runs.
internal class ScanAction(
	private val payload: Any?,
	private val target: Any?,
	private val source: Any?,
	private val holder: Any?,
	private val kind: Int,
) : () -> Unit {

	/**
	 * Kind-1 constructor. The slot order matters because invoke casts each slot back by position:
	 * rideState goes to payload, activity to target, stopRide to source and discardRequested to
	 * holder.
	 */
	constructor(
		discardRequested: MutableState<Boolean>,
		rideState: State<FreeRideUiState>,
		activity: RideViewModel,
		stopRide: MutableState<Boolean>,
	) : this(
		rideState,
		activity,
		stopRide,
		discardRequested,
		1,
	)

	override fun invoke() {
		when (kind) {
			0 -> {
				// These are unchecked casts: arguments that don't match this kind throw
				// ClassCastException when clicked.
				val requestedIsScanning = holder as MutableState<Boolean>
				val viewModel = payload as BleDebugViewModel
				val launcher = target as ActivityResultLauncher<Array<String>>
				val permissions = source as Array<String>
				if (requestedIsScanning.value) {
					// Cancelling first means repeated taps restart the scan rather than stack
					// scans; devices already found stay in the list.
					viewModel.scanJob?.cancel()
					viewModel.stateFlow.update { state ->
						state.copy(isScanning = true)
					}
					viewModel.addLog("Scan started")
					viewModel.scanJob = viewModel.viewModelScope.launch {
						viewModel.collectScans()
					}
				} else {
					// No scan starts on this tap; once the result marks the permissions granted,
					// the next tap scans.
					launcher.launch(permissions)
				}
			}
			1 -> {
				val discardRequested = holder as MutableState<Boolean>
				val rideState = payload as State<FreeRideUiState>
				val activity = target as RideViewModel
				val stopRide = source as MutableState<Boolean>
				// discardRequested is cleared before either stop path runs.
				discardRequested.value = false
				// Below 500 it only sets stopRide. At 500 or more the ride is stopped with its flag
				// true (RideViewModel.stopRide's gpsSignalLost).
				if (rideState.value.stats.distanceMeters < 500) {
					stopRide.value = true
				} else {
					activity.stopRide(true)
				}
			}
			else -> {
				val onOpenRoutes = holder as () -> Unit
				val swipeAxis = payload as SwipeAxis
				val pageSwitchCommitPx = target as Ref.FloatRef
				val swipeSpec = source as PageSwitchSwipeSpec
				// With minDistancePx 100, a commit of -120 opens routes, while -80 or any positive
				// value does not; other axes never open routes.
				if (swipeAxis == SwipeAxis.RIDE && pageSwitchCommitPx.element <= -swipeSpec.minDistancePx) {
					onOpenRoutes()
				}
			}
		}
	}
}
