package app.webbridge;

import V3.Continuation;

/**
 * Handler for one bridge call from the page. Suspending, so the last
 * argument is the continuation.
 */
public interface BridgeHandler {
    /**
     * The result is either the call's value or the suspension marker.
     */
    Object handle(String name, String json, Continuation continuation);
}
