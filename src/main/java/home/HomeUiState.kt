package home

/**
 * What the home screen's unfinished-ride prompt (RideRecoveryPrompt) shows: the question while
 * [hasUnfinishedRide], a spinner while [resumingRide] or [endingRide]. [rideRecoveryResult] is set
 * (true) once a recovered ride or calibration is to be shown on the riding screen.
 */
data class HomeUiState(
    val endingRide: Boolean = false,
    val resumingRide: Boolean = false,
    val hasUnfinishedRide: Boolean = false,
    val rideRecoveryResult: Boolean? = null,
)
