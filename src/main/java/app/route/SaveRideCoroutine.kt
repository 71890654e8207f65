/*
 * Finishes a ride in the view model's scope. It takes the elapsed seconds since lastTimestamp and
 * the track length from pointHistory, saves both through the repository, and then publishes the
 * new ride id, which NavigateToRideDetail uses to open the detail screen.
 */
package app.route

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun NavigationViewModel.saveRide() {
    viewModelScope.launch {
        try {
            val duration = ((System.currentTimeMillis() - lastTimestamp) / 1000).toInt()

            val points = pointHistory
            // Sum of the distances between consecutive track points
            val distance = if (points.size < 2) {
                0.0
            } else {
                var previous = points.first().point
                var total = 0.0
                for (i in 1 until points.size) {
                    val current = points[i].point
                    total += NavigationViewModel.haversineDistance(previous, current)
                    previous = current
                }
                total
            }
            val distInt = distance.toInt()

            // Average speed uses integer distance / duration
            val average = if (duration > 0) distInt.toDouble() / duration else 0.0

            val currentState = stateFlow.value
            val endTime = System.currentTimeMillis()
            // A missing origin falls back to the destination; with no destination nothing is saved
            // and the state is left as it was.
            val origin = currentState.origin ?: currentState.destination ?: return@launch
            val destination = currentState.destination ?: return@launch

            val rideId = repository.saveRide(
                startTime = lastTimestamp,
                endTime = endTime,
                distanceMeters = distInt,
                durationSecs = duration,
                avgSpeedMps = average,
                start = origin,
                end = destination,
                points = points.toList(),
            )

            // Update state with saved ride ID
            stateFlow.value = stateFlow.value.copy(
                isLaunching = false,
                isNavigating = false,
                rideSavedId = rideId,
            )
        } catch (e: Exception) {
            // Any failure clears running and isLaunching and reports the exception message, or a
            // fixed fallback, in error.
            running = false
            stateFlow.value = stateFlow.value.copy(
                isLaunching = false,
                error = "结束骑行失败：${e.message ?: "未知错误"}",
            )
        }
    }
}
