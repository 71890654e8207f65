package app.navigation

/** The route progress and mileage offset of the last mileage diagnosis written to the ride-flow log. */
data class DeviationMark(
    val pathLength: Int,
    val remain: Int,
    val amapRiddenMeters: Double,
    val gpsOffsetMeters: Double,
)
