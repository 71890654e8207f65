/*
 * Immutable record of route progress figures in meters.
 */
package app.navigation

internal data class RouteSnapshot(
    val isActive: Boolean,
    val pathLengthMeters: Int?,
    val pathRemainMeters: Int?,
    val amapRiddenMeters: Double,
    val gpsAtSegmentStartMeters: Double?,
    val frozenOffsetMeters: Double,
) {
    /**
     * Differs from the generated toString only in printing the name Snapshot; fields keep their
     * order.
     */
    override fun toString(): String =
        "Snapshot(isActive=$isActive, pathLengthMeters=$pathLengthMeters, pathRemainMeters=$pathRemainMeters, " +
            "amapRiddenMeters=$amapRiddenMeters, gpsAtSegmentStartMeters=$gpsAtSegmentStartMeters, " +
            "frozenOffsetMeters=$frozenOffsetMeters)"
}
