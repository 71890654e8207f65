package app.ride2

/** Sent into a Flash round's channel when the round's stop signal completes (RideTrackerJob). */
object TrackerReady
