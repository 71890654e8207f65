/*
 * Turns the values of the dashboard's observed flows into UI state on the owning view model. Each
 * collector instance is built with a kind that picks its branch. The value is a connection and
 * session pair for kind 0, a session state for 1, a connection state for 2, a nullable device for
 * 3, and metrics input for any other kind. Every branch writes into the owner's mutableState or
 * mutableChartState and its tracking fields, such as sampleJob, rideStartTime, the speed history
 * and the save timer. The session state stored by kind 1 is later read back by kinds 2 and 3.
 */
package app.ride5

import androidx.lifecycle.viewModelScope
import app.ride2.DeviceState
import app.ride3.ConnectionState
import app.ride3.RideDevice
import app.ui.ButtonAnimator
import codes.RideCodes
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Date

/**
 * The kind fixes the branch of emit and so the type the value is cast to; a value of another type
 * fails at that cast. The collector keeps no state of its own, so every change lands on the owner.
 */
class DashboardFlowCollector(val owner: DashboardViewModel, val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // The pair comes from the combined flows with the connection first and the ride
                // activity second.
                val (connection, sessionState) = value as Pair<ConnectionState, DeviceState>
                // sessionReady is cleared on every CONNECTED emission before it is read below, so
                // a connected link always builds the chart state with sessionReady false.
                if (connection == ConnectionState.CONNECTED) {
                    owner.sessionReady = false
                }
                val activeOrPaused = sessionState == DeviceState.ACTIVE || sessionState == DeviceState.PAUSED
                // Recomputed whenever either flow emits, from the device flag, whether a ride is
                // active or paused, the connection and the readiness flag.
                owner.mutableChartState.value = ButtonAnimator.chartStateFor(
                    owner.activeRideSession.hasDevice,
                    activeOrPaused,
                    connection,
                    owner.sessionReady
                )
                return
            }
            1 -> {
                val sessionState = value as DeviceState
                // Branches follow the declaration order of DeviceState: ordinal 2 runs the ticker,
                // ordinals 0, 5 and 6 also reset the ride start time.
                when (sessionState.ordinal) {
                    2 -> {
                        val job = owner.sampleJob
                        // The ticker starts only when none is running, so repeated emissions of
                        // this state never launch a second loop.
                        if (job == null || !job.isActive) {
                            // A ride already under way goes on from the time its tracker counted.
                            if (owner.rideStartTime == 0L) owner.rideStartTime = owner.rideStatsStore.state.value.elapsedSecs.toLong()
                            // The job is kept on the owner so that the other branches can cancel
                            // it.
                            owner.sampleJob = owner.viewModelScope.launch(block = TickLoop(owner))
                        }
                    }
                    0, 5, 6 -> {
                        owner.rideStartTime = 0L
                        // Cancelling and clearing the job lets the next ticker-starting state
                        // launch a fresh loop; the pending save is dropped with it.
                        owner.sampleJob?.cancel()
                        owner.sampleJob = null
                        owner.cancelSave()
                    }
                    else -> {
                        // The ticker stops here, but rideStartTime is kept, so elapsed time
                        // resumes from the same start.
                        // A ride first seen paused goes on from the time its tracker counted.
                        if (sessionState == DeviceState.PAUSED && owner.rideStartTime == 0L) owner.rideStartTime = owner.rideStatsStore.state.value.elapsedSecs.toLong()
                        owner.sampleJob?.cancel()
                        owner.sampleJob = null
                        owner.cancelSave()
                    }
                }
                // The update block can run more than once if another writer races it, so it only
                // reads and builds a copy. isPaused is true for every state but ACTIVE, not only
                // PAUSED. The attach-choice flag is rechecked with the live connection and device
                // values.
                owner.mutableState.update { state ->
                    val paused = sessionState != DeviceState.ACTIVE
                    // Read after the branches above, so it reflects a reset or newly set
                    // rideStartTime.
                    val elapsedTime = DashboardViewModel.latestTimeOrEmpty(owner.rideStartTime)
                    val session = owner.activeRideSession
                    state.copy(
                        elapsed = elapsedTime,
                        sessionState = sessionState,
                        isPaused = paused,
                        deviceAttachChoiceRequired = owner.canStartRide(
                            state,
                            sessionState,
                            session.connectionStateProvider.value,
                            session.deviceInfoState.value != null,
                            session.hasDeviceSn
                        )
                    )
                }
                return
            }
            2 -> {
                val connection = value as ConnectionState
                // autoPaused is dropped as soon as the link is anything but CONNECTED.
                if (connection != ConnectionState.CONNECTED) {
                    owner.autoPaused = false
                }
                // Only the attach-choice flag changes, and the session state comes from the stored
                // UI state rather than from a flow.
                owner.mutableState.update { state ->
                    val session = owner.activeRideSession
                    state.copy(
                        deviceAttachChoiceRequired = owner.canStartRide(
                            state,
                            state.sessionState,
                            connection,
                            session.deviceInfoState.value != null,
                            session.hasDeviceSn
                        )
                    )
                }
                return
            }
            3 -> {
                // May be null; only whether a device is present reaches canStartRide.
                val device = value as RideDevice?
                owner.mutableState.update { state ->
                    val session = owner.activeRideSession
                    state.copy(
                        deviceAttachChoiceRequired = owner.canStartRide(
                            state,
                            state.sessionState,
                            session.connectionStateProvider.value,
                            device != null,
                            session.hasDeviceSn
                        )
                    )
                }
                return
            }
            else -> {
                val input = value as MetricsUiInput
                val metrics = input.metrics
                val connection = input.connectionState
                val sessionState = input.sessionState
                val rotatingLogger = owner.flowLogger
                // Both logging flags live on the owner, so each line is written only while its
                // flag is unset, not once per collector or emission.
                if (!owner.metricsInitialised) {
                    owner.metricsInitialised = true
                    rotatingLogger.log(
                        "仪表盘 | 首次映射状态 | session=" + sessionState +
                            " | connection=" + connection +
                            " | deviceMetricsAvailable=" + metrics.deviceMetricsAvailable +
                            " | hasLocation=" + metrics.hasLocationSample
                    )
                }
                val deviceMetricsAvailable = metrics.deviceMetricsAvailable
                val scoreValue = metrics.totalScore
                val slopeValue = metrics.slopeGradePercent
                val speedValue = metrics.speedKmh
                if (deviceMetricsAvailable && !owner.metricsFlowLogged) {
                    owner.metricsFlowLogged = true
                    rotatingLogger.log(
                        "仪表盘 | 已映射设备实时指标 | session=" + sessionState +
                            " | connection=" + connection +
                            " | speed=" + speedValue +
                            " | slope=" + slopeValue +
                            " | score=" + scoreValue
                    )
                }
                // A ride counts as running only in ACTIVE or PAUSED; every other state takes the
                // reset branch.
                val rideRunning = listOf(
                    DeviceState.ACTIVE,
                    DeviceState.PAUSED
                ).contains(sessionState)
                val mutableState = owner.mutableState
                val historyStore = owner.chartStore
                // Leaving a ride drops the pending save, the last speed and acceleration used for
                // smoothing, and the chart samples, then zeroes the shown values; pitch and roll
                // keep their last values.
                if (!rideRunning) {
                    owner.cancelSave()
                    owner.lastSpeed = null
                    owner.lastSpeedTime = null
                    owner.lastAcceleration = 0.0f
                    historyStore.clear()
                    mutableState.update { current ->
                        current.copy(
                            speedKmh = 0.0f,
                            isWaitingForGps = false,
                            acceleration = 0.0f,
                            slope = 0.0f,
                            slopeLevel = null,
                            displayRealtimeSlope = null,
                            score = 0,
                            accelerationChart = emptyList(),
                            slopeChart = emptyList(),
                            chartStartTimeLabel = "",
                            postureText = null
                        )
                    }
                } else {
                    val navStats = input.navStats
                    val snapshotSpeed = navStats.speedKmh
                    val metricsSpeedSource = metrics.speedSource
                    val snapshotValid = navStats.hasLocationSample
                    // Speed source, in order: a valid snapshot speed above 4 km/h, a GPS metrics
                    // speed above 4 km/h, any valid snapshot speed, any GPS metrics speed, else
                    // none. For example, snapshot 3.0 with GPS 6.0 picks 6.0, while snapshot 3.0
                    // with GPS 2.0 picks 3.0, because once neither passes 4 the valid snapshot
                    // comes first.
                    val useSnapshotSpeed = snapshotValid && snapshotSpeed > 4.0
                    val hasLocation = metrics.hasLocationSample
                    val useGpsSpeed = hasLocation && metricsSpeedSource == SpeedSource.GPS && speedValue > 4.0
                    val smoothingInput: Double? = when {
                        useSnapshotSpeed -> snapshotSpeed
                        useGpsSpeed -> speedValue
                        snapshotValid -> snapshotSpeed
                        hasLocation && metricsSpeedSource == SpeedSource.GPS -> speedValue
                        else -> null
                    }
                    // Also drives isWaitingForGps below: an ACTIVE ride with no usable speed is
                    // shown as waiting, a paused one is not.
                    val hasSmoothingInput = smoothingInput != null
                    val rawSpeed = smoothingInput ?: 0.0
                    // With a connected device reporting metrics, slope, level, posture and the
                    // device score are shown; otherwise only speed and a pace-based score are.
                    if (connection == ConnectionState.CONNECTED && metrics.deviceMetricsAvailable) {
                        // When neither GPS nor the snapshot gave a speed, this branch falls back
                        // to the metrics speed whatever its source.
                        val clampedSpeed = DashboardViewModel.clampIfActive(
                            if (!hasSmoothingInput) speedValue else rawSpeed,
                            sessionState
                        )
                        // The shown speed is derived from the previously shown speed and the new
                        // value. The smoothed result goes both into the chart history and into the
                        // acceleration field.
                        val adjustedSpeed = SampleMath.displaySpeed(mutableState.value.speedKmh, clampedSpeed)
                        val smoothedSpeed = owner.smoothSpeed(adjustedSpeed)
                        // A save stays scheduled only while the shown speed is above zero.
                        if (adjustedSpeed > 0f) owner.scheduleSave() else owner.cancelSave()
                        val slopeGrade = slopeValue.toFloat()
                        historyStore.addSample(smoothedSpeed, slopeGrade)
                        mutableState.update { current ->
                            val awaitingSpeedSignal = sessionState == DeviceState.ACTIVE && !hasSmoothingInput
                            val speedPoints = historyStore.getSpeeds()
                            val slopePoints = historyStore.getSlopes()
                            val lastSampleTime = historyStore.getLatestTime()
                            // Empty until the history holds a sample, otherwise the latest
                            // sample's time in TIME_FORMAT.
                            val timeLabel = if (lastSampleTime == null) {
                                ""
                            } else {
                                DashboardViewModel.TIME_FORMAT.format(Date(lastSampleTime))
                            }
                            // Null when the device sends no posture, when the code has no label,
                            // or when slopeLevel is missing or outside 0..6. A required posture
                            // change always gives the error quality text; otherwise
                            // RideCodes.isCompatible decides from posture, level, vehicle type and
                            // metrics speed.
                            val posture: String? = run {
                                val displayPosture = metrics.displayPosture ?: return@run null
                                // 255 is reported when the device cannot tell the posture
                                if (displayPosture == 255) {
                                    return@run "骑行体态：未知"
                                }
                                val postureLabel = StatusLabels.lookupLabel(displayPosture) ?: return@run null
                                val level = metrics.slopeLevel?.takeIf { it >= 0 && it < 7 } ?: return@run null
                                val movementQuality = if (!metrics.postureChangeRequired) {
                                    if (RideCodes.isCompatible(
                                            displayPosture,
                                            level,
                                            metrics.vehicleType,
                                            speedValue
                                        )
                                    ) {
                                        "动作正确"
                                    } else {
                                        "动作有误"
                                    }
                                } else {
                                    "动作有误"
                                }
                                "骑行体态：$postureLabel（$movementQuality）"
                            }
                            current.copy(
                                speedKmh = adjustedSpeed,
                                isWaitingForGps = awaitingSpeedSignal,
                                acceleration = smoothedSpeed,
                                pitchDegrees = metrics.pitchDegrees,
                                rollDegrees = metrics.rollDegrees,
                                slope = slopeGrade,
                                slopeLevel = metrics.slopeLevel,
                                displayRealtimeSlope = metrics.displayRealtimeSlope,
                                score = metrics.totalScore,
                                accelerationChart = speedPoints,
                                slopeChart = slopePoints,
                                chartStartTimeLabel = timeLabel,
                                postureText = posture
                            )
                        }
                    } else {
                        // With no usable speed the shown value is 0 and no chart sample is added,
                        // so the chart grows only while a speed source exists. Samples added here
                        // carry slope 0.
                        val safeSpeed = if (hasSmoothingInput) {
                            DashboardViewModel.clampIfActive(rawSpeed, sessionState)
                        } else {
                            0.0f
                        }
                        val adjustedSpeed = SampleMath.displaySpeed(mutableState.value.speedKmh, safeSpeed)
                        val smoothedSpeed = owner.smoothSpeed(adjustedSpeed)
                        if (adjustedSpeed > 0f) owner.scheduleSave() else owner.cancelSave()
                        if (hasSmoothingInput) historyStore.addSample(smoothedSpeed, 0f)
                        mutableState.update { current ->
                            val awaitingSpeedSignal = sessionState == DeviceState.ACTIVE && !hasSmoothingInput
                            val estimatedScore = metrics.paceScore
                            // The pace score wins over the device total when present, and either
                            // is held to 0..100; a pace score of 123.7 becomes 123 and then 100.
                            val score = if (estimatedScore != null) {
                                estimatedScore.toInt().coerceIn(0, 100)
                            } else {
                                scoreValue.coerceIn(0, 100)
                            }
                            val speedPoints = historyStore.getSpeeds()
                            val slopePoints = historyStore.getSlopes()
                            val lastSampleTime = historyStore.getLatestTime()
                            val timeLabel = if (lastSampleTime == null) {
                                ""
                            } else {
                                DashboardViewModel.TIME_FORMAT.format(Date(lastSampleTime))
                            }
                            // The device-only fields (slope, level, realtime slope and posture)
                            // are cleared, while pitch and roll keep their last values.
                            current.copy(
                                speedKmh = adjustedSpeed,
                                isWaitingForGps = awaitingSpeedSignal,
                                acceleration = smoothedSpeed,
                                slope = 0.0f,
                                slopeLevel = null,
                                displayRealtimeSlope = null,
                                score = score,
                                accelerationChart = speedPoints,
                                slopeChart = slopePoints,
                                chartStartTimeLabel = timeLabel,
                                postureText = null
                            )
                        }
                    }
                }
            }
        }
    }
}
