/*
 * Acts as a no-argument callback whose untyped fields are cast according to kind. For kind 0 it
 * checks location permission and service, then requests permission, opens settings, or starts the
 * ride flow that matches the current route ride mode. Otherwise it measures drag speed since a
 * recorded start time and either invokes a completion callback or reports the current offset.
 */
package app.ride6

import android.Manifest
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

// kind 0 is the "start ride" action; any other kind reuses the same slots to settle a swipe.
class LocationPermissionAction2(
    val context: Any?,
    val permissionLauncher: Any?,
    val viewModel: Any?,
    val permissionFlag: Any?,
    val loadingState: Any?,
    val onReady: Any?,
    val uiState: Any?,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val permissionGranted = isDismissed(permissionFlag as MutableState<Boolean>)
                val context = context as Context
                val locationEnabled = isLocationEnabled(context)
                // Permission is checked before the location service, so a device lacking both
                // first gets the permission request.
                when (when {
                    !permissionGranted -> LocationGate.NEED_PERMISSION
                    !locationEnabled -> LocationGate.NEED_SERVICE
                    else -> LocationGate.READY
                }) {
                    LocationGate.NEED_PERMISSION -> {
                        (loadingState as MutableState<Boolean>).value = true
                        (permissionLauncher as ActivityResultLauncher<Array<String>>).launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }

                    // If the settings screen cannot be opened, the flag held in onReady is set to
                    // true instead.
                    LocationGate.NEED_SERVICE -> {
                        val locationEnabledState = (onReady as MutableState<Boolean>)
                        openLocationSettings(
                            context = context,
                            onUnavailable = {
                                locationEnabledState.value = true
                            }
                        )
                    }

                    LocationGate.READY -> {
                        val routeRideState = (uiState as State<FreeRideUiState>).value.routeRide
                        // A null routeRide means a free ride and calls beginRide; Reference
                        // replays the pending route request only if one exists.
                        when (routeRideState?.mode) {
                            RouteRideMode.Reference -> {
                                val request =
                                    (viewModel as RideViewModel).pendingRouteRequest
                                request?.let(viewModel::handleRouteRequest)
                            }

                            // beginRouteRide is suspending, so it runs in the view model's scope
                            // instead of blocking this callback.
                            RouteRideMode.DriveBy -> {
                                (viewModel as RideViewModel).viewModelScope.launch {
                                    viewModel.beginRouteRide()
                                }
                            }

                            null -> {
                                (viewModel as RideViewModel).beginRide()
                            }

                            else -> Unit
                        }
                    }
                }
            }

            else -> {
                // Elapsed time since the stored nanoTime start, floored at 0.001 s so the speed
                // division never divides by zero; e.g. 300 px dragged over 0.5 s gives 600 px/s.
                val elapsedSeconds =
                    ((System.nanoTime() - (context as Ref.LongRef).element) / 1E9).toFloat()
                        .coerceAtLeast(0.001f)
                // In this mode the permissionLauncher, viewModel and permissionFlag slots carry
                // the start offset, drag distance and current offset.
                val startOffset = (permissionLauncher as Ref.FloatRef).element
                val dragDistance = (viewModel as Ref.FloatRef).element
                val currentOffset = permissionFlag as Ref.FloatRef
                // Only a TO_DATA result runs the completion callback; any other target passes the
                // current offset to the uiState callback.
                if (RideUiUtils.detectSwipe(
                        startOffset,
                        dragDistance,
                        currentOffset.element,
                        dragDistance / elapsedSeconds,
                        SwipeAxis.RIDE,
                        loadingState as SwipeConfig
                    ) == SwipeTarget.TO_DATA
                ) {
                    (onReady as () -> Unit).invoke()
                } else {
                    (uiState as (Float) -> Unit).invoke(currentOffset.element)
                }
            }
        }
    }
}
