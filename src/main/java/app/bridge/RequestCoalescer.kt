/*
 * Runs concurrent identical GET or HEAD requests once and hands every caller the same result.
 * Other methods run directly. The first caller for a key stores a deferred under the mutex and
 * runs the action, and later callers await it. The entry is removed when the action ends, so a
 * later request runs fresh.
 */
package app.bridge

import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import java.util.LinkedHashMap

class RequestCoalescer {
    private val mutex = Mutex()
    private val pending =
        LinkedHashMap<String, CompletableDeferred<BridgeResult>>()

    // Identical GET/HEAD requests in flight at the same time share one result.
    suspend fun coalesce(
        request: Request,
        action: suspend () -> BridgeResult
    ): BridgeResult {
        if (request.method !in listOf("GET", "HEAD")) {
            return action()
        }
        // The key holds method, URL and every header value, so calls with different credentials
        // never share a result.
        val key = buildString {
            append(request.method)
            append(' ')
            append(request.url)
            append(' ')
            // Headers.toString() hides the values of Authorization and Cookie, so each value goes in.
            request.headers.forEach { (name, value) -> append(name).append(": ").append(value).append('\n') }
        }
        val created = CompletableDeferred<BridgeResult>()
        val deferred = mutex.withLock {
            // The check and insert happen under one lock, so only one caller's deferred is stored
            // per key.
            pending.getOrPut(key) { created }
        }
        if (deferred !== created) {
            return deferred.await()
        }
        return try {
            val result = action()
            created.complete(result)
            result
        } catch (error: Throwable) {
            // A failure, cancellation included, reaches every waiter as well as this caller.
            created.completeExceptionally(error)
            throw error
        } finally {
            mutex.withLock {
                // Removing only when still mapped to this deferred leaves any newer entry for the
                // key untouched.
                pending.remove(key, created)
            }
        }
    }
}
