/*
 * Suspends until the wrapped deferred completes and returns its result.
 */
package app.ride2

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

class ForwardingCall(val delegate: CompletableDeferred<*>) {
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return delegate.await()
    }
}
