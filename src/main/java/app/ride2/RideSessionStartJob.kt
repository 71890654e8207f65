/*
 * Suspends indefinitely collecting the owner's BLE messages until its coroutine is cancelled.
 */
package app.ride2

import kotlinx.coroutines.CoroutineScope

class RideSessionStartJob(private val owner: RideSessionManager2) {
    suspend operator fun invoke(scope: CoroutineScope): Nothing {
        owner.collectAnnouncements()
    }
}
