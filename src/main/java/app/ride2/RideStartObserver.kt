/*
 * Lifecycle observer that calls the scheduler's schedule each time the owner reaches the started
 * state.
 */
package app.ride2

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class RideStartObserver(private val enqueuer: RideFinishSyncScheduler) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        enqueuer.schedule()
    }
}
