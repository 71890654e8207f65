/*
 * Waits for the deferred to complete, then sends TrackerReady to the channel once; if the deferred
 * fails, await rethrows and nothing is sent.
 */
package app.ride2

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

class RideTrackerJob(
    private val source: CompletableDeferred<*>,
    private val channel: SendChannel<Any>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
		source.await()
		channel.send(TrackerReady)
    }
}
