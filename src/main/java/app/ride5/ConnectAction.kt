/*
 * Connects the ride device through the session's fallback path and, only if that works, attaches
 * it to the ride as a fresh ride rather than a resumed one.
 */
package app.ride5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class ConnectAction(
    private val owner: RideDashboardViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val connectResult = owner.activeRideSession.connectWithFallback()
        val result = if (connectResult.isSuccess) {
            // Runs only after a successful connect, so a failed connect never reaches the attach
            // call.
            owner.activeRideSession.attachDeviceToRide(resume = false)
        } else {
            Result.failure(connectResult.exceptionOrNull() ?: IllegalStateException("连接骑行设备失败"))
        }
        result
            .onSuccess {
                owner.mutableState.update {
                    it.copy(isActionInProgress = false)
                }
            }
            .onFailure { owner.handleError(it) }
    }
}
