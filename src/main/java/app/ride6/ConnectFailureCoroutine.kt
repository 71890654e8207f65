/*
 * Attaches the device to the active ride session and, on failure, writes the exception message, or
 * a fixed fallback, into the UI error.
 */
package app.ride6

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

suspend fun ConnectFailureCoroutine(
    viewModel: RideViewModel,
    connect: Boolean,
    scope: CoroutineScope
) {
    val result = viewModel.activeRideSession.attachDeviceToRide(connect)
    val error = result.exceptionOrNull() ?: return
    viewModel.uiState.update { state ->
        state.copy(error = error.message ?: "设备接入失败")
    }
}
