// Library code that R8 had merged into RideCardContent: kotlinx.coroutines' cancellation
// callbacks of a channel's undelivered element and of Mutex. The real library provides it and
// nothing in the app calls it, so it is held out of the build (README, "Held out").
package app.ride

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.MutexImpl

/**
 * Cancellation callbacks: delivers an undelivered element, or releases a mutex held by an owner.
 */
internal class CancellationCallbacks(
    private val kind: Int,
    private val target: Any?,
    private val state: Any?
) : (Throwable, Any?, CoroutineContext) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(cause: Throwable, value: Any?, context: CoroutineContext) {
        // Kind 1 delivers an undelivered element, 2 unlocks with the stored owner, and anything
        // else takes the owner from the waiting continuation.
        when (kind) {
            1 -> {
                v4.b_2.a(target as (Any?) -> Unit, state, context)
            }
            2 -> {
                (target as MutexImpl).unlock(state)
            }
            else -> {
                // Throws ClassCastException if target or state does not match the kind.
                val continuation = state as MutexImpl.CancellableContinuationWithOwner
                val mutex = target as MutexImpl
                // Stores the continuation's owner on the mutex first, so the unlock below passes
                // its owner check.
                MutexImpl.h.set(mutex, continuation.owner)
                mutex.unlock(continuation.owner)
            }
        }
    }
}
