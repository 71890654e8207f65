package app.ride6

/** Ride control state of the riding screen, with the transitions between the settled states. */
enum class RideStatus {
    READY_TO_START,
    STARTING,
    ACTIVE,
    PAUSING,
    PAUSED,
    RESUMING,
    STOPPING,
}
