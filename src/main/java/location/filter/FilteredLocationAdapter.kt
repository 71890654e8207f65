/*
 * Takes raw location samples, checks each against range, zero, timing, jump, speed and
 * acceleration rules, and emits accepted points on a shared flow whose replay buffer holds one
 * value. While `started` is false, samples go into the flow unfiltered and the filter is skipped.
 * The filter state lives in a ResourceHolder built in init: a config, the last accepted point and
 * a list of accepted points. applyFilter reads that state and appends to it, so each accepted
 * point becomes the reference for the next sample, and rejected samples leave the state unchanged.
 */
package location.filter

import android.util.Log
import app.map.GeoPoint
import app.map.LatLngPoint
import app.support.SharedUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import location2.FilteredLocationPoint
import location2.LocationFilterConfig
import kotlin.math.abs
import kotlin.math.max

class FilteredLocationAdapter {
    val filterState: ResourceHolder
    var started = false
    /**
     * A replay buffer of one means a collector that subscribes late still receives the most recent
     * point.
     */
    val flow = MutableSharedFlow<GeoPoint>(1)
    /**
     * With a SupervisorJob, one failing emit coroutine does not cancel the scope or the other emit
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        val config = LocationFilterConfig()
        val state = ResourceHolder()
        state.config = config
        state.points = ArrayList<FilteredLocationPoint>()
        filterState = state
    }

    fun addSample(rawSample: GeoPoint) {
        // This counts every sample, including pass-through ones before started, so the logged
        // rejection percentage is taken over all samples.
        sampleCount++
        if (!started) {
            // UNDISPATCHED starts the emit on the calling thread, so it runs immediately until it
            // first suspends.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                flow.emit(rawSample)
            }
            return
        }
        val rawPoint = rawSample.point
        // The filter uses the arrival time on the wall clock, not a time carried by the sample.
        val timestampMs = System.currentTimeMillis()

        val filterResult =
            applyFilter(rawPoint.longitude, rawPoint.latitude, timestampMs, rawSample.speed, rawSample.bearing, 1)

        if (filterResult == null) {
            filteredCount++
            Log.d("FilteredLocationAdapter", "Point filtered out. Filtered: $filteredCount / $sampleCount (${(filteredCount*100)/sampleCount}%)")
            return
        }
        val filterResultPoint = LatLngPoint(filterResult.lat, filterResult.lng)
        val bearing = filterResult.bearing
        val calcSpeed = filterResult.calculatedSpeed

        // The speed here comes from the filter and may have been forced to 0 by stationary
        // detection; altitude, accuracy and isGps are copied from the raw sample.
        val filteredWithSpeed = GeoPoint(filterResultPoint, calcSpeed, bearing, rawSample.altitude, rawSample.isGps, rawSample.accuracy)
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            flow.emit(filteredWithSpeed)
        }
    }

    private fun applyFilter(
        lng: Double,
        lat: Double,
        timestampMs: Long,
        rawSpeed: Double?,
        bearing: Float?,
        sourceType: Int,
    ): FilteredLocationPoint? {
        // 1. Filter out coordinates outside the valid range
        if (lng < -180 || lng > 180) return null
        if (lat < -90 || lat > 90) return null
        // 2. Filter out zeros
        if (lng == 0.0 && lat == 0.0) return null
        if (timestampMs <= 0) return null

        val isGPS = sourceType == 1
        val cfg = filterState.config as LocationFilterConfig
        if (cfg.preferGPS && !isGPS) {
            // Only reads the previous point; the sample is not rejected here
            val previous = filterState.lastPoint as FilteredLocationPoint?
            if (previous != null) {
                val previousIsGps = previous.isGPS
            }
        }

        val last = filterState.lastPoint as FilteredLocationPoint?
        @Suppress("UNCHECKED_CAST")
        val fpList = filterState.points as ArrayList<FilteredLocationPoint>

        // The first accepted point starts the history with zero speed and zero deltas and skips
        // every later check.
        if (last == null) {
            val first = FilteredLocationPoint(
                lng,
                lat,
                timestampMs,
                999f,
                0.0,
                bearing!!,
                sourceType,
                isGPS,
                0.0,
                0.0,
                0.0
            )
            filterState.lastPoint = first
            fpList.add(first)
            return first
        }

        // A gap of 1500 ms gives 1.5 s.
        val deltaTimeS = (timestampMs - last.timestamp) / 1000.0
        // A rejected sample does not move lastPoint, so the next sample's interval is still
        // measured from the same reference.
        if (deltaTimeS < cfg.minTimeInterval) return null
        // Large gaps are only logged; the sample continues through the remaining checks.
        if (deltaTimeS > cfg.maxTimeInterval) {
            Log.w("LocationFilter", "Large time gap detected: ${deltaTimeS.toFloat()} s")
        }

        val deltaDistM = SharedUtils.distanceMeters(last.lat, last.lng, lat, lng)
        // A jump larger than maxDeviationDistance is rejected only if less than 2 s have passed;
        // after a longer gap it goes on to the speed check.
        if (deltaDistM > cfg.maxDeviationDistance && deltaTimeS < 2.0) return null

        // The ternary keeps a zero interval from dividing; 50 m over 5 s gives 10 m/s.
        var speed = if (deltaTimeS > 0) deltaDistM / deltaTimeS else 0.0
        // For example, with maxSpeed 40 a computed 10 and a reported 15 differ by 5, which is
        // below 20, so 15 is used.
        if (isGPS && abs(rawSpeed!! - speed) < 0.5 * cfg.maxSpeed) {
            // Prefer the reported speed when it is close to the computed one
            speed = rawSpeed
        }

        // 3) Speed range
        if (speed > cfg.maxSpeed) return null

        // 4) Acceleration (prev vs now)
        val prevSpeed = last.calculatedSpeed
        // A previous speed of 0 (the first point or a stationary one) skips the acceleration
        // check.
        if (prevSpeed > 0.0) {
            val accel = abs(speed - prevSpeed) / deltaTimeS
            if (accel > cfg.maxAcceleration) return null
        }

        // 5) Stationary detection: a small, quick move or little spread over recent points counts as standing still
        if (deltaDistM < cfg.stationaryDistanceThreshold &&
            deltaTimeS < cfg.stationaryWindowSeconds
        ) {
            // The point is still accepted; only its speed is zeroed.
            speed = 0.0
        } else {
            val windowMs = cfg.stationaryWindowSeconds * 1000
            // Only points already accepted are in the list, because the new point is added after
            // this check.
            val recent = fpList.filter { timestampMs - it.timestamp <= windowMs }
            if (recent.size >= 3) {
                val longitudes = recent.map { it.lng }
                val latitudes = recent.map { it.lat }
                val lngSpan = (longitudes.maxOrNull() ?: 0.0) - (longitudes.minOrNull() ?: 0.0)
                val latSpan = (latitudes.maxOrNull() ?: 0.0) - (latitudes.minOrNull() ?: 0.0)
                // Degrees converted to metres
                if (max(lngSpan, latSpan) * 111000 < cfg.stationaryDistanceThreshold) {
                    speed = 0.0
                }
            }
        }

        // 6) Record filtered point
        val newPoint = FilteredLocationPoint(
            lng,
            lat,
            timestampMs,
            999f,
            speed,
            bearing!!,
            sourceType,
            isGPS,
            deltaDistM,
            deltaTimeS,
            speed
        )
        // The new point's calculatedSpeed is this speed, so the next acceleration check compares
        // against it.
        filterState.lastPoint = newPoint
        fpList.add(newPoint)
        return newPoint
    }

    /**
     * Both counters are public and are only changed in addSample.
     */
    var sampleCount: Int = 0
    var filteredCount: Int = 0
}
