package app.ride2

/** Calls [RideSessionController.startRide] with both flags false and null arguments. */
internal class SuspendedCallContinuation(private val manager: RideSessionController) {

    /**
     * Callers get whatever scanAndConnect returns, because the return type is inferred.
     */
    suspend fun resumeScan() =
        manager.startRide(false, null, null, false)
}
