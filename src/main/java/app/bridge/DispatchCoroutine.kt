/*
 * Runs a handler's blocking ExecuteRequest on the IO dispatcher and returns its result.
 */
package app.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun dispatchCoroutine(
    h: NativeBridgeHandler,
    r: Request
) = withContext(Dispatchers.IO) {
    h.ExecuteRequest(r)
}
