package app.ride2

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

// Drops the pending finish request, unless another request has replaced it in the meantime.
internal fun RideSessionController.clearPendingFinish(
    deferred: CompletableDeferred<Boolean>
): suspend CoroutineScope.() -> Unit = {
    finishMutex.withLock {
        // Identity check, so a newer request stored after this one started stays in place.
        if (pendingFinish === deferred) {
            pendingFinish = null
            pendingRideId = null
        }
    }
}
