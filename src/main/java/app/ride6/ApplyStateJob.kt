/*
 * Restores ride state at start-up. If the stored device state is ACTIVE or PAUSED and a
 * presentation was saved, both go into the view model and the UI state is flagged as needing an
 * unfinished-ride choice, with recoveryPending set to the stored resume flag. Any other case,
 * including a null presentation, marks the state resolved and applies the device state directly.
 */
package app.ride6

import app.ride2.DeviceState
import kotlinx.coroutines.flow.update

class ApplyStateJob(
    val viewModel: RideViewModel,
) {
    suspend fun run() {
        val viewModel = this.viewModel
        val repository = viewModel.repository
        val device = repository.loadDeviceState()
        val resumed = repository.loadResumeRequested()
        val presentation = repository.loadPresentation()
        if (listOf(DeviceState.ACTIVE, DeviceState.PAUSED).contains(device) && presentation != null) {
            viewModel.deviceState = device
            viewModel.presentation = presentation
            // Retry until the compare-and-set of the new UI state succeeds
            viewModel.uiState.update { it.copy(recoveryPending = resumed, unfinishedRideChoiceRequired = true) }
        } else {
            viewModel.stateResolved = true
            viewModel.applyDeviceState(device, resumed)
        }
    }
}
