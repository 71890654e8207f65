package app.ride6

import android.util.Log
import app.map.GeoPoint
import app.map.GpsSignalStatus
import app.map.LatLngPoint
import app.ride2.DeviceState
import app.ride5.RideDashboardLogger
import app.ride5.RideStateHolder
import app.ride5.RideTrigger
import app.support.SharedUtils
import app.time.SystemTimeProvider
import app.time.TimeProvider
import app.util.MiscUtils
import location.filter.FilteredLocationAdapter
import location2.FilteredLocationPoint
import location2.LocationFilterConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import app.ride2.RideSessionPresentation
import com.valvivio.novuto.core.data.telemetry.RideGpsSampleFilter.MAX_CYCLING_SPEED_METERS_PER_SECOND

/**
 * Tracks distance, speed and time from GPS samples and publishes ride snapshots.
 */
class FilteredLocationTracker(
    private val timeProvider: TimeProvider = SystemTimeProvider(),
    private val filteredLocationAdapter: FilteredLocationAdapter = FilteredLocationAdapter(),
    private val dashboardLogRecorder: RideDashboardLogger? = null,
    private val sessionStateHolder: RideStateHolder? = null,
) {
    /**
     * Guards every tracker read and write, and the location adapter's filter state.
     */
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _state = MutableStateFlow(FreeRideSnapshot())
    val state: StateFlow<FreeRideSnapshot> = _state.asStateFlow()

    private val _samples = MutableStateFlow(GpsSignalStatus())
    val samples: StateFlow<GpsSignalStatus> = _samples.asStateFlow()

    private val tracker = RideTracker(
        clock = timeProvider,
        cadenceProvider = ::cadence,
        movingProvider = ::moving,
    )
    @Volatile
    private var running = false
    private var timerJob: Job? = null
    /** Device cadence and motion, set by the ride session controller while a device is linked. */
    @Volatile
    var cadence: Int? = null
    @Volatile
    var moving: Boolean? = null

    /** The phase and the paused flag of the last snapshot, for readers that take them as values (StateGetter). */
    @JvmField @Volatile var cachedPhase: RidePhase = RidePhase.IDLE
    @JvmField @Volatile var cachedPaused: Boolean = false

    private fun cache(snapshot: FreeRideSnapshot, phase: RidePhase) {
        cachedPaused = snapshot.isPaused
        cachedPhase = phase
    }

    fun start() {
        val adapter = filteredLocationAdapter
        // Smoother state and counters are cleared only when the filter is first enabled, so points
        // from an earlier ride are not mixed in.
        synchronized(lock) {
            if (!adapter.started) {
                adapter.started = true
                val smoother = adapter.filterState
                smoother.lastPoint = null
                (smoother.points as ArrayList<*>).clear()
                adapter.sampleCount = 0
                adapter.filteredCount = 0
                Log.i("FilteredLocationAdapter", "Location filter enabled")
            }
        }
        running = true
        val snapshot = synchronized(lock) {
            // The start time is set only once, so a later start keeps the original clock.
            if (tracker.startTime == null) tracker.startTime = timeProvider.currentTimeMillis()
            tracker.buildStats()
        }
        _state.value = snapshot
        cache(snapshot, if (snapshot.hasLocationSample) RidePhase.MOVING else RidePhase.WAITING_FOR_LOCATION)
        ensureTimer()
    }

    /** Called by the GPS service on each incoming location sample. */
    fun addSample(sample: GeoPoint) {
        if (!MiscUtils.isValidLatLng(sample)) return
        // Filter and tracker are fed under one lock, so the snapshot reflects both.
        val snapshot = synchronized(lock) {
            filteredLocationAdapter.addSample(sample)
            tracker.processSample(sample)
            tracker.buildStats()
        }
        _state.value = snapshot
        cache(snapshot, if (moving == false) RidePhase.STANDING else RidePhase.MOVING)
        recordFlowState(snapshot)
    }

    fun resume() {
        running = true
        val snapshot = synchronized(lock) {
            tracker.endTime?.let { pausedAt ->
                tracker.pausedMillis += timeProvider.currentTimeMillis() - pausedAt
                tracker.endTime = null
            }
            tracker.buildStats()
        }
        _state.value = snapshot
        cache(snapshot, RidePhase.MOVING)
        ensureTimer()
    }

    fun stop() {
        // The timer is cancelled first so it cannot publish after the final snapshot.
        timerJob?.cancel()
        timerJob = null
        val snapshot = synchronized(lock) {
            // Pending samples are flushed before the end time is stamped, so they still count.
            tracker.flushPending()
            // Only the first stop after starting sets the end time; repeated calls keep it.
            if (tracker.startTime != null && tracker.endTime == null) {
                tracker.endTime = timeProvider.currentTimeMillis()
            }
            tracker.buildStats()
        }
        _state.value = snapshot
        cache(snapshot, if (running) RidePhase.PAUSED else RidePhase.STOPPED)
    }

    fun reset() {
        timerJob?.cancel()
        timerJob = null
        cadence = null
        moving = null
        running = false
        val adapter = filteredLocationAdapter
        synchronized(lock) {
            val smoother = adapter.filterState
            smoother.lastPoint = null
            (smoother.points as ArrayList<*>).clear()
            adapter.sampleCount = 0
            adapter.filteredCount = 0
        }
        Log.d("FilteredLocationAdapter", "Filter reset")
        val snapshot = synchronized(lock) {
            tracker.reset()
            tracker.buildStats()
        }
        _state.value = snapshot
        cache(snapshot, RidePhase.RESET)
    }

    /** The snapshot as last published, the tracker's state for the ride steps. */
    fun getState(): FreeRideSnapshot = _state.value

    val stateFlow: StateFlow<FreeRideSnapshot> get() = state

    /** The distance counted from the fixes (without the bias), in km. */
    val distanceKmFlow: StateFlow<Double> = _state.map { getTotalDistance() / 1000.0 }.stateIn(scope, SharingStarted.Eagerly, 0.0)

    /** A fix that only anchors the next step (route guidance supplies the distance meanwhile). */
    fun initializeSpeedSample(sample: GeoPoint) {
        synchronized(lock) { tracker.anchorAt(sample) }
    }

    /** Takes back a ride that ran before the app closed: its start, its pauses and its track. */
    fun restore(record: RideSessionPresentation) {
        val snapshot = synchronized(lock) {
            // The record's fixes are this tracker's own (RideRecoveryRepository). A tracker that still
            // holds them (the app went on running) keeps the ride as it was counted: its stops, its
            // fixes at a standstill and those that came since the record was read.
            if (record.trackPoints.isEmpty() || tracker.startTime == null) {
                tracker.reset()
                tracker.startTime = record.startTime
                tracker.pausedMillis = record.pausedDurationMs
                record.trackPoints.forEach { tracker.processSample(it, replayed = true) }
                tracker.endTime = record.pausedAtMs
            }
            running = tracker.endTime == null
            tracker.buildStats()
        }
        _state.value = snapshot
        cache(snapshot, RidePhase.RESTORED)
        if (running) ensureTimer()
    }

    fun setBias(distanceMeters: Double) {
        val snapshot = synchronized(lock) {
            // The bias is sanitized before storing.
            tracker.distanceBias = if (distanceMeters.isFinite()) distanceMeters else 0.0
            tracker.buildStats()
        }
        _state.value = snapshot
    }

    fun currentState(): FreeRideSnapshot {
        val s = buildStats()
        _state.value = s
        return s
    }

    fun getTotalDistance(): Double = synchronized(lock) {
        tracker.distance
    }

    fun getDistance(): Double = synchronized(lock) {
        tracker.distanceBias
    }

    fun getAverageSpeed(): Double = synchronized(lock) {
        val seconds = tracker.elapsedTime() / 1000.0
        // Zero elapsed time gives 0, e.g. 1000 m plus 200 m bias over 600 s is 2.0 m/s.
        if (seconds == 0.0) 0.0 else (tracker.distance + tracker.distanceBias) / seconds
    }

    /**
     * Smoother points are copied under the lock.
     */
    fun getFilteredSamples(): List<GeoPoint> {
        val adapter = filteredLocationAdapter
        if (!adapter.started) return emptyList()
        val smoother = adapter.filterState
        @Suppress("UNCHECKED_CAST")
        val points = synchronized(lock) { ArrayList(smoother.points as ArrayList<FilteredLocationPoint>) }
        // Fewer than three points are returned unsmoothed.
        val smoothed: List<FilteredLocationPoint> = if (points.size < 3) {
            points.toList()
        } else {
            // Exponential smoothing: each point is blended with the previously smoothed one.
            val result = ArrayList<FilteredLocationPoint>()
            val one = 1.0
            // With a smoothing factor of 0.25, the new point weighs 0.75, so longitudes 9.0 then
            // 10.0 give 9.75.
            val weight = one - (smoother.config as LocationFilterConfig).smoothingStrength
            result.add(points[0])
            for (index in 1 until points.size) {
                // Each point blends with the previous smoothed result, not the raw one.
                val previous = result[index - 1]
                val current = points[index]
                val previousWeight = one - weight
                val longitude = current.lng * weight + previous.lng * previousWeight
                val latitude = current.lat * weight + previousWeight * previous.lat
                // The distance is recomputed from the smoothed positions.
                val distance = SharedUtils.distanceMeters(previous.lat, previous.lng, latitude, longitude)
                result.add(
                    FilteredLocationPoint(
                        longitude, latitude, current.timestamp, current.accuracy, current.speed, current.bearing,
                        current.locationType, current.isGPS, distance, current.timeIntervalFromLast, current.calculatedSpeed,
                    )
                )
            }
            result
        }
        return smoothed.map { GeoPoint(LatLngPoint(it.lat, it.lng), it.speed, it.bearing, null, it.isGPS, it.accuracy) }
    }

    fun getRawSamples(): List<GeoPoint> = synchronized(lock) {
        tracker.samples.toList()
    }

    fun getStartTime(): Long = synchronized(lock) {
        tracker.startTime ?: 0L
    }

    private fun buildStats(): FreeRideSnapshot {
        synchronized(lock) {
            return tracker.buildStats()
        }
    }

    private fun ensureTimer() {
        // At most one timer job runs at a time.
        if (timerJob?.isActive == true) return
        timerJob = scope.launch {
            // Publishes a fresh snapshot every second while running.
            while (isActive) {
                delay(1_000L)
                _state.value = buildStats()
            }
        }
    }

    private fun recordFlowState(snapshot: FreeRideSnapshot) {
        // Nothing is recorded while stopped unless a start time exists.
        if (!running && getStartTime() <= 0L) return
        val sessionState = if (snapshot.isPaused) {
            DeviceState.PAUSED
        } else {
            DeviceState.ACTIVE
        }
        val dashboardTimestampMs = timeProvider.currentTimeMillis()
        var accelerationGForce = 0f
        val holder = sessionStateHolder
        if (holder != null) {
            val accelerationSpeedKmh = snapshot.speedKmh
            // The provider is read under the holder's lock but called outside it.
            val provider = synchronized(holder.lock) { holder.accelerationProvider }
            if (provider != null) {
                // Acceleration stays 0 when there is no holder or provider.
                accelerationGForce = provider(accelerationSpeedKmh, dashboardTimestampMs).toFloat()
            }
        }
        val recorder = dashboardLogRecorder ?: return
        synchronized(recorder.lock) {
            recorder.accumulator = snapshot
            recorder.sessionState = sessionState
            recorder.accelerationMps2 = accelerationGForce
            // Fields are always updated, but a GPS trigger fires only for the listed states.
            if (RideDashboardLogger.activeStates.contains(sessionState)) {
                recorder.logDashboard(RideTrigger.GPS)
            }
        }
    }

}

/**
 * The ride totals behind [FilteredLocationTracker]: elapsed time less pauses, distance between
 * accepted fixes, current and top speed, and calories. Steps shorter than [MIN_STEP_METERS] stay
 * pending against the last counted fix, so small moves add up instead of being lost; a stop
 * counts what is pending. A fix farther from the last counted one than
 * [MAX_CYCLING_SPEED_METERS_PER_SECOND] allows in the time since (a GPS jump) is dropped. While
 * the device reports that the rider stands still (not moving, no cadence), fixes move the anchor
 * without adding distance or speed, so GPS drift at a stop does not count. Fixes that arrive
 * before the start or while stopped are not counted either, and the first one after a stop starts
 * a new anchor, so the way covered during a pause is left out.
 * Not thread-safe: the owner calls it under its lock.
 */
private class RideTracker(
    private val clock: TimeProvider,
    private val cadenceProvider: () -> Int?,
    private val movingProvider: () -> Boolean?,
) {
    var startTime: Long? = null
    var endTime: Long? = null
    var pausedMillis = 0L
    /** Metres added to [distance] in the totals, set from outside (calibrated offset). */
    var distanceBias = 0.0
    /** Metres counted from the fixes. */
    var distance = 0.0
        private set
    /** Every fix counted while running, in arrival order. */
    val samples = ArrayList<GeoPoint>()

    private var anchor: GeoPoint? = null
    private var anchorTime = 0L
    private var pending: GeoPoint? = null
    private var speedKmh = 0.0
    private var maxSpeedKmh = 0.0
    private var hasLocationSample = false

    fun processSample(sample: GeoPoint, replayed: Boolean = false) {
        if (startTime == null || endTime != null) {
            anchor = null
            pending = null
            speedKmh = 0.0
            return
        }
        val standing = movingProvider() == false && (cadenceProvider() ?: 0) <= 0
        val last = anchor
        val step = last?.let { SharedUtils.distanceMeters(it.latitude, it.longitude, sample.latitude, sample.longitude) }
        // Faster than the ride filter's top cycling speed from the anchor, the fix is dropped and the
        // anchor kept, as in the device-metrics tracker; a replayed track was screened when it came.
        val seconds = (clock.currentTimeMillis() - anchorTime) / 1000.0
        if (!replayed && !standing && step != null && seconds > 0.0 && step / seconds > MAX_CYCLING_SPEED_METERS_PER_SECOND) return
        samples.add(sample)
        hasLocationSample = true
        if (standing || step == null) {
            anchorAt(sample)
            speedKmh = 0.0
            return
        }
        // m/s to km/h; a missing or bad fix speed counts as 0.
        speedKmh = (sample.speed * 3.6).takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
        maxSpeedKmh = maxOf(maxSpeedKmh, speedKmh)
        if (step >= MIN_STEP_METERS) {
            distance += step
            anchorAt(sample)
        } else {
            pending = sample
        }
    }

    /** The next step is counted from [sample]. */
    fun anchorAt(sample: GeoPoint) {
        if (startTime == null || endTime != null) return
        anchor = sample
        anchorTime = clock.currentTimeMillis()
        pending = null
    }

    /** Called at a stop: counts the pending step, and the next fix starts a new anchor. */
    fun flushPending() {
        val last = anchor
        val next = pending
        if (last != null && next != null) {
            distance += SharedUtils.distanceMeters(last.latitude, last.longitude, next.latitude, next.longitude)
        }
        anchor = null
        pending = null
    }

    /** Milliseconds ridden: from the start to the stop (or now), less the paused time. */
    fun elapsedTime(): Long {
        val start = startTime ?: return 0L
        return ((endTime ?: clock.currentTimeMillis()) - start - pausedMillis).coerceAtLeast(0L)
    }

    fun buildStats(): FreeRideSnapshot {
        val paused = endTime != null
        val meters = (distance + distanceBias).coerceAtLeast(0.0)
        return FreeRideSnapshot(
            if (paused) 0.0 else speedKmh,
            maxSpeedKmh,
            meters.toInt(),
            (elapsedTime() / 1000L).toInt(),
            // The rate the ride stats panel uses: 0.0003 kcal per metre.
            (meters * 0.0003).toInt(),
            paused,
            hasLocationSample,
        )
    }

    fun reset() {
        startTime = null
        endTime = null
        pausedMillis = 0L
        distanceBias = 0.0
        distance = 0.0
        samples.clear()
        anchor = null
        pending = null
        speedKmh = 0.0
        maxSpeedKmh = 0.0
        hasLocationSample = false
    }

    private companion object {
        /** The shortest step counted at once, as in the device-metrics tracker. */
        const val MIN_STEP_METERS = 5.0
    }
}
