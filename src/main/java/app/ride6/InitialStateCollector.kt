package app.ride6

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Coroutine body that combines the repository device-state flow with the view model UI state, and
 * passes each combined value to a RideStateCollector.
 */
class InitialStateCollector(
    val viewModel: RideViewModel,
) {
    suspend fun run() {
        val viewModel = this.viewModel
        val deviceStates = viewModel.repository.deviceStateFlow
        val uiStates = viewModel.uiState.map { it.control }.distinctUntilChanged()
        val collector = RideStateCollector(viewModel, 3)
        combine(deviceStates, uiStates) { connection, control -> Pair(connection, control) }.collect(collector)
    }
}
