package app.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Feeds the live ride state into the store and keeps the notification in step with it: shown while
 * a ride is running or paused, removed otherwise.
 */
class LiveRideCoordinator(
    private val notificationPresenter: LiveNotificationPresenter,
    private val rideSource: LiveRideSource,
    private val stateStore: LiveStateStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null

    val state: StateFlow<LiveRideState> get() = stateStore.state

    /** Starts following the ride; a second call while following does nothing. */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        // Undispatched, so the store holds the ride's current state when start() returns (the page's answer).
        job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            rideSource.states.collect { state ->
                stateStore.update(state)
                if (state.active) notificationPresenter.show() else notificationPresenter.cancel()
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
        notificationPresenter.cancel()
    }

    fun currentState(): LiveRideState = stateStore.current()
}
