package app.ride6

/** Where the ride's tracking stands, as FilteredLocationTracker last published it (cachedPhase). */
enum class RidePhase {
    IDLE,
    WAITING_FOR_LOCATION,
    MOVING,
    STANDING,
    PAUSED,
    STOPPED,
    RESTORED,
    RESET,
}
