/*
 * Toggles the ride from the state the dashboard is in: ACTIVE leads to a pause call and PAUSED to
 * a resume call.
 */
package app.ride5

import app.ride2.DeviceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class StateHandler(
    private val targetState: DeviceState,
    private val owner: RideDashboardViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Only ACTIVE and PAUSED reach the device; any other target fails at once, and
        // isProcessing is still cleared.
        val result: Result<Unit> = when (targetState) {
            DeviceState.ACTIVE -> owner.activeRideSession.pauseRide()
            DeviceState.PAUSED -> owner.activeRideSession.resumeRide()
            else -> Result.failure(IllegalStateException("骑行状态处理中"))
        }
        // On success only the in-progress flag is cleared, and the error field keeps its current
        // value.
        result.onSuccess {
            owner.mutableState.update {
                it.copy(isActionInProgress = false)
            }
        }.onFailure {
            // The message follows the target state: PAUSED gets the resume-failure text, the IDLE
            // and finished states get the start-failure text, and ACTIVE and anything else get the
            // pause-failure text.
            val message = when (targetState) {
                DeviceState.PAUSED -> "继续骑行失败，请稍后重试"
                DeviceState.IDLE, DeviceState.FINISHED_PENDING_SYNC, DeviceState.FINISHED -> "开始骑行失败，请稍后重试"
                else -> "暂停骑行失败，请稍后重试"
            }
            owner.mutableState.update {
                it.copy(isActionInProgress = false, error = message)
            }
        }
    }
}
