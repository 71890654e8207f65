package app.ride6

/**
 * Thresholds of the horizontal page swipe (RideUiUtils.detectSwipe), in pixels and pixels per
 * second: a drag must start at least edgeMargin inside a screen of the given width, run mainly
 * sideways (|dx| >= |dy| * directionRatio) and go minDistance far or reach minVelocity. They are
 * the page switch's PageSwitchSwipeSpec, read under the names detectSwipe gives them.
 */
typealias SwipeConfig = PageSwitchSwipeSpec

val PageSwitchSwipeSpec.edgeMargin: Float get() = edgeExclusionPx
val PageSwitchSwipeSpec.width: Float get() = screenWidthPx
val PageSwitchSwipeSpec.directionRatio: Float get() = horizontalDominance
val PageSwitchSwipeSpec.minDistance: Float get() = minDistancePx
val PageSwitchSwipeSpec.minVelocity: Float get() = minVelocityPxPerSec
