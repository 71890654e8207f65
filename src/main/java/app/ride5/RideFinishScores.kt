/*
 * Groups composite, pace and posture scores, each of which may be null.
 */
package app.ride5

internal data class RideFinishScores(
    val compositeScore: Double?,
    val paceScore: Double?,
    val postureScore: Double?,
)
