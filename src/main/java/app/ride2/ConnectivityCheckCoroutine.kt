package app.ride2

import app.ride3.ConnectionState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

// Sends the finish request only while the device is connected and the session is ready for it.
internal fun RideSessionController.finishWhenConnected(
    rideId: String,
    deferred: CompletableDeferred<Boolean>
): suspend () -> Boolean = {
    if (bleClient.connectionState.value != ConnectionState.CONNECTED) {
        // A disconnected link returns false before the session is prepared or changed.
        false
    } else if (!prepareForSync()) {
        false
    } else {
        // coroutineScope returns only once any coroutines started inside it complete.
        coroutineScope { sendFinishRequest(rideId, deferred) }
    }
}
