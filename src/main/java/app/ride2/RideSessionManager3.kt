/*
 * Queues location requests for the active ride on a bounded command channel. submitRequest first
 * checks that the ride's paused state matches what the caller expects. It then wraps the point
 * with a reply deferred, the current request generation and the starting state, and waits on the
 * reply. A ReconnectLoop is launched with this manager at construction. RideLockedJob shares the
 * mutex, the counter and the busy flag to toggle pause.
 */
package app.ride2

import app.map.GeoPoint
import app.ride4.RideStatsLocationResult
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class RideSessionManager3(
    internal val activeRideSession: RideSessionController,
    private val applicationScope: CoroutineScope
) {
    /**
     * Holds up to 16 requests. submitRequest uses trySend, so when the channel is full or closed
     * it returns a failed result at once instead of waiting.
     */
    internal val commands = Channel<RideController>(capacity = 16)
    internal val busy        = AtomicBoolean(false)

    internal val mutex          = Mutex()
    internal val requestCounter = AtomicLong(0)
    internal val pendingRequest: suspend () -> Unit = {}

    /**
     * This is read from the ride activity flow on every access.
     */
    val isPaused: Boolean get() = activeRideSession.rideActivityFlow.value == RideState2.PAUSED

    /**
     * Starts eagerly in the application scope and is seeded with the current value, so it is
     * correct before the first emission.
     */
    val pausedState: StateFlow<Boolean> = activeRideSession.rideActivityFlow
        .map { it == RideState2.PAUSED }
        .stateIn(applicationScope, SharingStarted.Eagerly, isPaused)

    init {
        applicationScope.launch { ReconnectLoop(this@RideSessionManager3).run() }
    }

    internal sealed interface RideController

    internal data class QueuedLocation(
        val location: GeoPoint,
        val reply: CompletableDeferred<RideStatsLocationResult>,
        val generation: Long,
        val startState: RideState2
    ) : RideController

    suspend fun submitRequest(
        location: GeoPoint,
        expectPaused: Boolean
    ): RideStatsLocationResult {
        val reply      = CompletableDeferred<RideStatsLocationResult>()
        val startState = activeRideSession.rideActivityFlow.value
        // Fails fast on a stale assumption. For example, expectPaused = true while the ride is
        // ACTIVE returns false with the current isPaused, and nothing is queued.
        if ((startState == RideState2.PAUSED) != expectPaused) {
            return RideStatsLocationResult(false, isPaused)
        }

        // The generation is taken from requestCounter now, and RideLockedJob increments that
        // counter on each pause toggle.
        val request = QueuedLocation(
            location   = location,
            reply      = reply,
            generation = requestCounter.get(),
            startState = startState
        )
        if (commands.trySend(request).isFailure) {
            return RideStatsLocationResult(false, isPaused)
        }
        // Suspends until the reply is completed. Cancelling the caller's coroutine ends the wait.
        return reply.await()
    }

    private companion object
}
