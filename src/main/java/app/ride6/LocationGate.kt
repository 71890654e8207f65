package app.ride6

/** What still stands between the user and location updates. */
enum class LocationGate {
    READY,
    NEED_PERMISSION,
    NEED_SERVICE,
}
