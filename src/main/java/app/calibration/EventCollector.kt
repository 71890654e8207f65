/*
 * Turns collected flow values into calls on a single target, whose type is fixed by kind. With
 * kind 0, each non-null Int installation flag is recorded on an AutoConfirmController. A 0 can end
 * the step with a timeout, and otherwise the flag goes to onResult while gyro calibration awaits
 * one. With any other kind, each NavEvent updates a RideViewModel. Route progress moves a mileage
 * offset and writes diagnostic log lines, reroutes run off-route recovery, recalculated routes
 * replace the off-route line, and arrivals switch the ride mode. State writes go through
 * compare-and-set retry loops on the view model's state flow.
 */
package app.calibration

import app.camera.state.MathUtils
import app.geo.CoordConverter
import app.navigation.ArriveEvent
import app.navigation.DeviationMark
import app.navigation.Guidance
import app.navigation.LocationUpdate
import app.navigation.NavEvent
import app.navigation.NavFailure
import app.navigation.RerouteEvent
import app.navigation.RideResetEvent
import app.navigation.RouteCalculated
import app.navigation.RouteProgressEvent
import app.ride6.FreeRideUiState
import app.ride6.GpsState
import app.ride6.RideStatus
import app.ride6.RideViewModel
import calibration.AutoConfirmController
import app.navigation.AppHelpers
import app.util.MiscUtils
import androidx.lifecycle.viewModelScope
import kotlin.jvm.internal.FunctionAdapter
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Flow collector that forwards values to a target method.
 * Kind 0 targets [AutoConfirmController.onInstallationFlag], any other kind targets [RideViewModel.onRouteRideEvent].
 */
class EventCollector<in T> constructor(
    private val target: Any,
    private val kind: Int,
) : FlowCollector<T>, FunctionAdapter {
    /**
     * Returns a bound reference chosen by kind; if the target has the other type, the cast throws
     * ClassCastException.
     */
    override fun getFunctionDelegate(): Function<*> =
        if (kind == 0) {
            (target as AutoConfirmController)::onInstallationFlag
        } else {
            (target as RideViewModel)::onRouteRideEvent
        }

    /**
     * Called once per collected value on the collecting coroutine; if kind does not match the
     * target type, the casts below throw.
     */
    override suspend fun emit(value: T) {
        if (kind == 0) {
            // A null flag is dropped before lastInstallationFlag is touched, so it neither resets
            // nor triggers anything.
            val integer = value as Int? ?: return
            val autoConfirmController = target as AutoConfirmController
            // previous is read before the overwrite so a 1-then-0 sequence can be seen; flags 1
            // then 0 give previous 1 when the 0 arrives.
            val previous = autoConfirmController.lastInstallationFlag
            autoConfirmController.lastInstallationFlag = integer
            if (integer == 0) {
                // A 0 ends the step with a timeout only while suppressed or right after a 1.
                // States in confirmationStates and the three in ignoredStates are exempt.
                if (autoConfirmController.suppressed || previous == 1) {
                    val current = autoConfirmController._state.value
                    val ignoredStates = listOf(
                        CalibrationState.READY_FOR_CONFIRMATION,
                        CalibrationState.CONFIRMING,
                        CalibrationState.CONFIRMED,
                    )
                    if (current !in AutoConfirmController.confirmationStates && current !in ignoredStates) {
                        // Returning here keeps the same 0 from also reaching onResult below.
                        autoConfirmController.onTimeout()
                        return
                    }
                }
            }
            // Non-zero flags reach this check, and so do zeros that did not time out, so a 0 can
            // be passed to onResult as a result.
            if (autoConfirmController._state.value == CalibrationState.GYRO_CALIBRATING && autoConfirmController.awaitingResult) {
                autoConfirmController.onResult(integer)
            }
        } else {
            // A value that is not a NavEvent throws ClassCastException here.
            val event = value as NavEvent
            val viewModel = target as RideViewModel
            // The casts below assume the state holds a FreeRideUiState; it is re-read at each use
            // instead of being cached.
            val state = viewModel._state
            when (event) {
                is LocationUpdate -> {
                    viewModel.onLocationSample(event.sample, true)
                }
                is RouteProgressEvent -> {
                    // Both values are in metres, per the log text: pathLength is the route length
                    // and remain is the distance left.
                    val pathLength = event.pathLength
                    val remain = event.remain
                    val tracker = viewModel.positioningPipeline
                    val gpsDistance = tracker.getDistance()
                    val state5 = state.value as FreeRideUiState
                    val card = state5.routeRide
                    val flowLogger = viewModel.flowLogLogger
                    // While heading to the route start, no progress is added to the mileage
                    // offset; a diagnostic line is only logged when one is due, with zero ridden
                    // metres.
                    if (card != null && card.mode == GpsState.NAVIGATING_TO_ROUTE_START) {
                        var launched = CoordConverter.isDeviationLogDue(
                            viewModel.pendingDeviationLog,
                            pathLength,
                            remain,
                            0.0,
                            tracker.getTotalDistance(),
                        )
                        if (launched) {
                            val bias = tracker.getTotalDistance().toInt()
                            flowLogger.log(
                                StringBuilder("里程诊断 | 前往起点跳过导航补差 | pathLen=").append(pathLength).append("m remain=").append(remain).append("m gps=").append(gpsDistance.toInt()).append("m offset=").append(bias).append("m").toString(),
                            )
                            // Storing the mark lets the next isDeviationLogDue call compare
                            // against the values that were just logged.
                            viewModel.pendingDeviationLog = DeviationMark(
                                pathLength = pathLength,
                                remain = remain,
                                amapRiddenMeters = 0.0,
                                gpsOffsetMeters = tracker.getTotalDistance(),
                            )
                        }
                    } else {
                        // Pausing only blocks changes to the offset; lastPathLength and lastRemain
                        // still update, so distance covered while paused is not counted after
                        // resuming.
                        var paused = (state.value as FreeRideUiState).control == RideStatus.PAUSED
                        val tracker2 = viewModel.mileageOffsetTracker
                        // affected is the offset returned by computeOffset in every branch; if
                        // pathLength is not positive or remain is negative, accumulation is
                        // skipped.
                        val affected = if (pathLength > 0 && remain >= 0) {
                            // progress is remain capped at pathLength; for example, pathLength
                            // 1000 and remain 1200 give 1000.
                            val progress = if (remain > pathLength) pathLength else remain
                            // The first valid progress event fixes the GPS baseline, and later
                            // events leave it unchanged.
                            if (tracker2.gpsBaseline == null) {
                                tracker2.gpsBaseline = gpsDistance
                            }
                            val previousPathLength = tracker2.lastPathLength
                            val previousRemain = tracker2.lastRemain
                            // On the same route as the previous event, the drop in remaining
                            // distance counts as ridden distance.
                            if (previousPathLength != null && previousPathLength == pathLength && previousRemain != null) {
                                if (!paused) {
                                    // For example, lastRemain 800 and progress 750 give delta 50,
                                    // which is added to the offset. A drop larger than 300 is not
                                    // counted. A rise subtracts from the offset, and the sum is
                                    // passed through clampNonNegative.
                                    val delta = previousRemain - progress
                                    if (delta <= 300) {
                                        if (delta > 0) {
                                            tracker2.offsetMeters = tracker2.offsetMeters + delta
                                        } else if (delta < 0) {
                                            tracker2.offsetMeters = MathUtils.clampNonNegative(tracker2.offsetMeters + delta)
                                        }
                                    }
                                }
                                // lastRemain takes the capped value even when the offset was left
                                // unchanged, so the next delta is measured from here.
                                tracker2.lastRemain = progress
                                tracker2.computeOffset(gpsDistance)
                            } else {
                                // On the first route event, the part already ridden is added only
                                // if it is 50 m or less. For example, 1000 and 970 add 30, while
                                // 1000 and 900 add nothing. A changed pathLength adds nothing and
                                // restarts tracking.
                                if (previousPathLength == null && !paused) {
                                    val remaining = (pathLength - progress).toDouble()
                                    val offset = MathUtils.clampNonNegative(remaining)
                                    if (offset <= 50.0) {
                                        tracker2.offsetMeters += offset
                                    }
                                }
                                // With the new length stored, the next event of the same length
                                // takes the delta branch.
                                tracker2.lastPathLength = pathLength
                                tracker2.lastRemain = progress
                                tracker2.computeOffset(gpsDistance)
                            }
                        } else {
                            tracker2.computeOffset(gpsDistance)
                        }
                        // The tracker bias is set to the new offset before its state is copied
                        // into the UI state below.
                        tracker.setBias(affected)
                        val snapshot = tracker2.snapshot()
                        // Unlike the route-start branch, this call gets the snapshot's ridden
                        // metres and the computed offset.
                        val launched = CoordConverter.isDeviationLogDue(
                            viewModel.pendingDeviationLog,
                            pathLength,
                            remain,
                            snapshot.amapRiddenMeters,
                            affected,
                        )
                        if (launched) {
                            // This difference is floored at zero and only logged, as amapProgress.
                            val amapRiddenMeters = pathLength - remain
                            val adjustedRemain = if (amapRiddenMeters < 0) 0 else amapRiddenMeters
                            val amapRiddenInt = snapshot.amapRiddenMeters.toInt()
                            val gpsInt = gpsDistance.toInt()
                            val gpsDuringNavigationMeters = snapshot.gpsAtSegmentStartMeters?.toInt()
                            val gpsAtNavStart = snapshot.gpsAtSegmentStartMeters
                            val gpsDuringNav = if (gpsAtNavStart != null) MathUtils.clampNonNegative(gpsDistance - gpsAtNavStart).toInt() else 0
                            val offsetInt = affected.toInt()
                            val frozenInt = snapshot.frozenOffsetMeters.toInt()
                            // The displayed figure is GPS distance plus offset; for example,
                            // 1200.4 + 35.0 truncates to 1235.
                            val gpsIntForDisplay = (gpsDistance + affected).toInt()
                            flowLogger.log(
                                StringBuilder("里程诊断 | 导航进度 | pathLen=").append(pathLength).append("m remain=").append(remain).append("m amapProgress=").append(adjustedRemain).append("m amapRidden=")
                                    .append(amapRiddenInt).append("m gps=").append(gpsInt).append("m gpsAtNavStart=")
                                    .append(gpsDuringNavigationMeters).append(" gpsDuringNav=").append(gpsDuringNav).append("m offset=")
                                    .append(offsetInt).append("m frozenOffset=").append(frozenInt).append("m displayed=").append(gpsIntForDisplay)
                                    .append("m")
                                    .toString(),
                            )
                            viewModel.pendingDeviationLog = DeviationMark(
                                pathLength = pathLength,
                                remain = remain,
                                amapRiddenMeters = snapshot.amapRiddenMeters,
                                gpsOffsetMeters = affected,
                            )
                        }
                        // Compare-and-set retry: if another writer changed the state between read
                        // and write, the copy is rebuilt from the newer value, so that write is
                        // kept.
                        do {
                            val prev2 = state.value
                            val next2 = prev2.copy(
                                stats = tracker.getState(),
                            )
                        } while (!state.compareAndSet(prev2, next2))
                    }
                }
                is Guidance -> {
                    val navigator = viewModel.embeddedRideNavigator
                    // Speech depends on shouldSpeak, but the text, maneuver and icon are stored
                    // whenever a route card exists.
                    if (event.shouldSpeak) {
                        navigator.speak(event.text)
                    }
                    do {
                        val prev = state.value
                        val guidedCard = prev.routeRide
                        // With no route card, the same value is written back and the loop ends.
                        val next = if (guidedCard != null) {
                            prev.copy(
                                routeRide = guidedCard.copy(
                                    guidance = event.text,
                                    maneuver = event.maneuver,
                                    maneuverIcon = event.maneuverIcon,
                                ),
                            )
                        } else {
                            prev
                        }
                    } while (!state.compareAndSet(prev, next))
                }
                // A reroute is acted on only when there is a preview, the mode is GUIDING or
                // STARTING, and a current location is known; otherwise it is ignored.
                RerouteEvent -> {
                    val rideCard2 = (state.value as FreeRideUiState).routeRide
                    val preview2 = rideCard2?.preview
                    if (preview2 != null) {
                        val mode2 = rideCard2?.mode
                        if (mode2 != GpsState.GUIDING && mode2 != GpsState.STARTING) {
                        } else {
                            val currentLocation = viewModel.currentLocation
                            if (currentLocation == null) {
                            } else {
                                val navigator = viewModel.embeddedRideNavigator
                                // Once guidanceArmed is true, a reroute only updates progress. The
                                // recovery below needs lastOnRouteTime to be unset or at least
                                // 8000 ms old, and it sets guidanceArmed itself.
                                if (viewModel.guidanceArmed) {
                                    viewModel.updateRouteProgress(currentLocation, preview2)
                                } else {
                                    val currentTime = System.currentTimeMillis()
                                    if (viewModel.lastOnRouteTime <= 0L || currentTime - viewModel.lastOnRouteTime >= 8000L) {
                                        val routeProgressMeters = viewModel.routeProgressMeters
                                        val originalTrack = preview2.originalTrack
                                        var location = MiscUtils.nearestPointOnTrack(currentLocation, originalTrack)
                                        // The matched point must not fall back along the track. If
                                        // it lies more than 1 m behind routeProgressMeters, the
                                        // point at routeProgressMeters is used; for example,
                                        // progress 500 and a match at 480 give the point at 500.
                                        if (!(location.alongTrackMeters + 1.0 >= routeProgressMeters)) {
                                            location = MiscUtils.interpolateAlongTrack(originalTrack, routeProgressMeters)
                                        }
                                        viewModel.guidanceArmed = true
                                        viewModel.lastRecalcTime = currentTime
                                        viewModel.matchedLocation = location.nearestPoint
                                        val position = location.nearestPoint
                                        val along = location.alongTrackMeters
                                        // The remaining route is rebuilt from the preview's
                                        // waypoint points, filtered against the matched
                                        // along-track distance.
                                        viewModel.remainingRoute = MiscUtils.filterWaypointsOffTrack(along, originalTrack, preview2.waypoints.map { it.point })
                                        // Clearing the off-route track and guide line drops any
                                        // earlier detour before the new progress is applied.
                                        viewModel.offRouteTrack = null
                                        viewModel.clearGuideLine()
                                        viewModel.lastUpdateTime = currentTime
                                        viewModel.lastLocation = currentLocation
                                        // The spoken notice plays at most once per 20000 ms, while
                                        // the guidance text below is set on every recovery.
                                        if (currentTime - viewModel.lastOffRouteNoticeTime >= 20000L) {
                                            viewModel.lastOffRouteNoticeTime = currentTime
                                            navigator.speak("已偏离路线，正在重新规划")
                                        }
                                        viewModel.applyRouteProgress(originalTrack, along)
                                        viewModel.drawEndpoints(preview2)
                                        // Same retry loop as above; if routeRide is null, it stays
                                        // null.
                                        do {
                                            val outerPrev = state.value
                                            val inner = outerPrev as FreeRideUiState
                                            val preview3 = inner.routeRide?.copy(
                                                guidance = "已偏离路线，正在重新规划",
                                            )
                                        } while (!state.compareAndSet(outerPrev, inner.copy(routeRide = preview3)))
                                        // Within 35 m of the matched point, the rider is treated
                                        // as back on route. Farther away, the earlier location job
                                        // is cancelled and replaced by one that plans a return to
                                        // the matched point.
                                        if (RideViewModel.distanceMeters(currentLocation, position) <= 35.0) {
                                            viewModel.onBackOnRoute()
                                        } else {
                                            viewModel.locationJob?.cancel()
                                            viewModel.locationJob = viewModel.viewModelScope.launch {
                                                viewModel.planReturnToRoute(currentLocation, location)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                is RouteCalculated -> {
                    val points = event.points
                    // Fewer than two points cannot form a line, so the event is dropped.
                    if (points.size >= 2) {
                        val lastLocation = viewModel.matchedLocation
                        val navMode = (state.value as FreeRideUiState).routeRide?.mode
                        // While heading to the start, a route is always accepted; in STARTING or
                        // GUIDING it is accepted only after guidance is armed, and in other modes
                        // never.
                        val allowed = when {
                            navMode == GpsState.NAVIGATING_TO_ROUTE_START -> true
                            navMode == GpsState.STARTING -> viewModel.guidanceArmed
                            navMode == GpsState.GUIDING -> viewModel.guidanceArmed
                            else -> false
                        }
                        if (!allowed) {
                        } else {
                            val rerouted = event.rerouted
                            // A route that was not rerouted is always used. A rerouted one needs a
                            // matched location and a first point within isWithinDistance of it.
                            if ((!rerouted || lastLocation == null || AppHelpers.isWithinDistance(points.first(), lastLocation)) && (!rerouted || lastLocation != null)) {
                                viewModel.offRouteTrack = points
                                // progressMeters is reset for the new track before the off-route
                                // line is redrawn.
                                viewModel.progressMeters = 0.0
                                viewModel.updateOffRouteLine()
                            }
                        }
                    }
                }
                is RideResetEvent -> {
                    viewModel.resetRideState()
                }
                is NavFailure -> {
                    viewModel.failRouteNavigation2(event.message)
                }
                ArriveEvent -> {
                    // In STARTING, arrival starts guidance. In GUIDING, it calls onBackOnRoute
                    // when guidance is armed and onArrived otherwise. Other modes and a missing
                    // card do nothing.
                    when ((state.value as FreeRideUiState).routeRide?.mode) {
                        GpsState.STARTING -> {
                            viewModel.startGuidance()
                        }
                        GpsState.GUIDING -> {
                            if (viewModel.guidanceArmed) {
                                viewModel.onBackOnRoute()
                            } else {
                                viewModel.onArrived()
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    // Two collectors are equal when they forward to the same target method
    override fun equals(other: Any?): Boolean =
        other is FlowCollector<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Built from the same delegate that equals compares, so equal collectors hash alike.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
