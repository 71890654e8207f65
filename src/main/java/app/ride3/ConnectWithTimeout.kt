package app.ride3

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Asks the service to connect to [device] and waits up to [timeoutMillis] for the outcome.
 * Two jobs race on `session`:
 * - [reconnectJob] connects and completes it with `true`, or with `false` on failure.
 * - [reconnectWatcher] completes it with `false` when Bluetooth is reported off.
 *
 * Returns `true` only if `session` completed with `true` before the timeout.
 * Both jobs are cancelled afterwards.
 */
internal suspend fun BleHeartbeatManager.connectWithTimeout(
    scope: CoroutineScope,
    device: RideDevice,
    timeoutMillis: Long
): Boolean {
    val session = CompletableDeferred<Boolean>()
    // Both jobs run in the caller's scope, so they outlive this call unless cancelled below.
    val connectJob = scope.launch { reconnectJob(device, session) }
    val timeoutJob = scope.launch { reconnectWatcher(session) }

    return try {
        withTimeoutOrNull(timeoutMillis) {
            session.await()
        } == true
    } finally {
        // The finally block also cancels them if this call itself is cancelled.
        connectJob.cancel()
        timeoutJob.cancel()
    }
}
