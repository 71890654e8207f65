package app.ride6

import android.util.Log
import app.map.GeoPoint
import app.map.GpsSignalStatus
import app.map.LatLngPoint
import app.ride2.DeviceState
import app.ride5.RideDashboardLogger
import app.ride5.RideStateHolder
import app.ride5.RideTrigger
import geo.GeoMath
import time.SystemTimeProvider
import time.TimeProvider
import location.filter.FilteredLocationAdapter
import location2.FilteredLocationPoint
import locationfilter.FilterMath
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

/**
 * Tracks distance, speed and time from GPS samples and publishes ride snapshots.
 */
class FilteredLocationTracker(
    private val timeProvider: TimeProvider = SystemTimeProvider(),
    private val filteredLocationAdapter: FilteredLocationAdapter = FilteredLocationAdapter(),
    private val dashboardLogRecorder: RideDashboardLogger = RideDashboardLogger(),
    private val sessionStateHolder: RideStateHolder? = null,
) {
    /**
     * Guards every tracker read and write; the location adapter is touched outside it.
     */
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _state = MutableStateFlow(FreeRideSnapshot())
    val state: StateFlow<FreeRideSnapshot> = _state.asStateFlow()

    private val _samples = MutableStateFlow(GpsSignalStatus())
    val samples: StateFlow<GpsSignalStatus> = _samples.asStateFlow()

    private val tracker = RideTracker(
        clock = timeProvider,
        cameraHighRateListener = ::cameraState,
        powerSensorHighRateListener = ::isPowerMeterConnected,
    )
    @Volatile
    private var running = false
    private var timerJob: Job? = null
    @Volatile
    private var cachedCameraState: Int? = null
    @Volatile
    private var cachedIsPowerMeterConnected: Boolean? = null

    fun start() {
        val adapter = filteredLocationAdapter
        // Smoother state and counters are cleared only when the filter is first enabled, so points
        // from an earlier ride are not mixed in.
        if (!adapter.isEnabled) {
            adapter.isEnabled = true
            val smoother = adapter.smoother
            smoother.lastPoint = null
            smoother.points.clear()
            adapter.acceptedCount = 0
            adapter.rejectedCount = 0
            Log.i("FilteredLocationAdapter", "Location filter enabled")
        }
        running = true
        val snapshot = synchronized(lock) {
            // The start time is set only once, so a later start keeps the original clock.
            if (tracker.startTime == null) tracker.startTime = timeProvider.currentTimeMillis()
            tracker.buildStats()
        }
        _state.value = snapshot
        ensureTimer()
    }

    /** Called by the GPS service on each incoming location sample. */
    fun addSample(sample: GeoPoint) {
        if (!sample.isValidLatLng) return
        // Filter and tracker are fed under one lock, so the snapshot reflects both.
        val snapshot = synchronized(lock) {
            filteredLocationAdapter.addSample(sample)
            tracker.processSample(sample)
            tracker.buildStats()
        }
        _state.value = snapshot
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
    }

    fun reset() {
        timerJob?.cancel()
        timerJob = null
        cachedCameraState = null
        cachedIsPowerMeterConnected = null
        running = false
        val adapter = filteredLocationAdapter
        val smoother = adapter.smoother
        smoother.lastPoint = null
        smoother.points.clear()
        adapter.acceptedCount = 0
        adapter.rejectedCount = 0
        Log.d("FilteredLocationAdapter", "Filter reset")
        val snapshot = synchronized(lock) {
            tracker.reset()
            tracker.buildStats()
        }
        _state.value = snapshot
    }

    fun setBias(distanceMeters: Double) {
        val snapshot = synchronized(lock) {
            // The bias is sanitized before storing.
            tracker.distanceBias = FilterMath.sanitize(distanceMeters)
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
     * Smoother points are read without the lock.
     */
    fun getFilteredSamples(): List<GeoPoint> {
        val adapter = filteredLocationAdapter
        if (!adapter.isEnabled) return emptyList()
        val smoother = adapter.smoother
        val points = smoother.points
        // Fewer than three points are returned unsmoothed.
        val smoothed: List<FilteredLocationPoint> = if (points.size < 3) {
            points.toList()
        } else {
            // Exponential smoothing: each point is blended with the previously smoothed one.
            val result = ArrayList<FilteredLocationPoint>()
            val one = 1.0
            // With a smoothing factor of 0.25, the new point weighs 0.75, so longitudes 9.0 then
            // 10.0 give 9.75.
            val weight = one - smoother.config.smoothingFactor
            result.add(points[0])
            for (index in 1 until points.size) {
                // Each point blends with the previous smoothed result, not the raw one.
                val previous = result[index - 1]
                val current = points[index]
                val previousWeight = one - weight
                val longitude = current.longitude * weight + previous.longitude * previousWeight
                val latitude = current.latitude * weight + previousWeight * previous.latitude
                // The distance is recomputed from the smoothed positions.
                val distance = GeoMath.distanceMeters(previous.latitude, previous.longitude, latitude, longitude)
                result.add(
                    current.copy(
                        longitude = longitude,
                        latitude = latitude,
                        distanceFromPrevious = distance,
                    )
                )
            }
            result
        }
        return smoothed.map { GeoPoint(LatLngPoint(it.latitude, it.longitude), it.altitude, it.accuracy, null) }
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

    private fun cameraState(): Int? = cachedCameraState

    private fun isPowerMeterConnected(): Boolean? = cachedIsPowerMeterConnected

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
        val recorder = dashboardLogRecorder
        synchronized(recorder.lock) {
            recorder.lastSnapshot = snapshot
            recorder.lastSessionState = sessionState
            recorder.lastAccelerationG = accelerationGForce
            // Fields are always updated, but a GPS trigger fires only for the listed states.
            if (RideDashboardLogger.GPS_TRIGGER_STATES.contains(sessionState)) {
                recorder.record(RideTrigger.GPS)
            }
        }
    }

}
