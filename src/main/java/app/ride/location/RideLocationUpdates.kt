package app.ride.location

/**
 * Hook the location updates call after every fix while a ride runs; the session controller sets
 * it when a ride starts and clears it when the ride ends.
 */
object RideLocationUpdates {
    @Volatile
    @JvmStatic
    var rideListener: (() -> Unit)? = null
}
