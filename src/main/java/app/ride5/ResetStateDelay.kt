/*
 * Eight seconds after a save request, zeroes the displayed speed and acceleration and clears the
 * speed-tracking fields, but only if no newer request has come in and the session is still ACTIVE.
 */
package app.ride5

import app.ride2.DeviceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class ResetStateDelay(
    private val requestId: Long,
    private val owner: RideDashboardViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        delay(8000)
        // Only the most recent request may clear the speed readings.
        if (requestId != owner.saveVersion) return
        if (owner.mutableState.value.sessionState != DeviceState.ACTIVE) return

        owner.lastSpeed = null
        owner.lastSpeedTime = null
        owner.lastAcceleration = 0f
        owner.mutableState.update {
            // The state is checked again inside update, because it may have left ACTIVE since the
            // check above.
            if (it.sessionState == DeviceState.ACTIVE) {
                it.copy(speedKmh = 0f, acceleration = 0f)
            } else {
                it
            }
        }
    }
}
