/*
 * Groups the same three nullable scores that RideTelemetryPoint carries.
 */
package app.ride2

data class RideTelemetryScores(
    val compositeScore: Int?,
    val paceScore: Double?,
    val postureScore: Int?
)
