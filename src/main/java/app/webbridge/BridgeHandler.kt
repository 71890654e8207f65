package app.webbridge

/**
 * Handler for one bridge call from the page. Suspending, so the last
 * argument is the continuation.
 */
interface BridgeHandler {
    /**
     * The result is either the call's value or the suspension marker.
     */
    suspend fun handle(name: String, json: String): Any?
}
