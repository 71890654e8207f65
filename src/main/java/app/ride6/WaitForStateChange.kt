package app.ride6

/**
 * Only clears the session's auto-paused flag.
 */
internal suspend fun RideViewModel.autoPauseRide() {
    activeRideSession.setAutoPaused(paused = false)
}
