package app.ride6

/**
 * Thresholds of the horizontal page swipe (RideUiUtils.detectSwipe), in pixels and pixels per
 * second: a drag must start at least edgeMargin inside a screen of the given width, run mainly
 * sideways (|dx| >= |dy| * directionRatio) and go minDistance far or reach minVelocity.
 */
data class SwipeConfig(
    val edgeMargin: Float,
    val width: Float,
    val directionRatio: Float,
    val minDistance: Float,
    val minVelocity: Float,
)
