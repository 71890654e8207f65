/*
 * Reconnects the BLE device; a failure goes to the refresh-failure handler, and a success
 * recomputes deviceAttachChoiceRequired from the current state.
 */
package app.ride5

import kotlinx.coroutines.flow.update

class RefreshStateCoroutine internal constructor(
    private val owner: RideDashboardViewModel
) {
    suspend fun run() {
        owner.sessionController
            .connectBleDevice()
            .onFailure { owner.handleRefreshFailure() }
            .onSuccess {
                owner.mutableState.update { state ->
                    val sessionController = owner.sessionController
                    state.copy(
                        deviceAttachChoiceRequired = owner.canStartRide(
                            stateValue = state,
                            sessionState = state.sessionState,
                            connectionState = sessionController.connectionStateProvider.value,
                            offline = sessionController.deviceInfoState.value != null,
                            sessionFatal = sessionController.hasDeviceSn
                        )
                    )
                }
            }
    }
}
