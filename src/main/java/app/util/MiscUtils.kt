package app.util

import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.util.Rational
import android.widget.TextView
import androidx.room.RoomSQLiteQuery
import androidx.work.impl.WorkDatabase
import app.map.GeoPoint as GeoFix
import app.map.LatLngPoint as GeoPoint
import app.ride2.RideTelemetryPoint as SensorSample
import app.navigation.SegmentProjection
import app.navigation.RouteTrackProgress as TrackMatch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

abstract class MiscUtils {
    companion object {
        @Volatile
        @JvmField
        var mainHandler: Handler? = null

        val defaultFlagB = 0
        val defaultFlagC = 0
        /**
         * Uses double-checked locking: the unlocked read serves the common case, and the second
         * read inside the lock stops two racing first callers from each creating a handler. The
         * handler is built with Handler.createAsync, which needs API 28 or later.
         */
        fun getMainHandler(): Handler =
            mainHandler ?: synchronized(MiscUtils::class.java) {
                mainHandler ?: android.os.Handler.createAsync(
                    android.os.Looper.getMainLooper()
                ).also { mainHandler = it }
            }

        /**
         * Returns the great-circle distance in meters on a sphere of radius 6,371 km; for example,
         * one degree of latitude along a meridian comes out near 111,195 m.
         */
        fun haversineDistance(from: GeoPoint, to: GeoPoint): Double {
            val R = 6371000.0 // Earth radius in meters
            val dLat = Math.toRadians(to.latitude - from.latitude)
            val dLng = Math.toRadians(to.longitude - from.longitude)
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude)) *
                    Math.sin(dLng / 2) * Math.sin(dLng / 2)
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
            return R * c
        }

        fun requireTrue(value: Boolean) {
            if (!value) {
                throw IllegalArgumentException()
            }
        }

        /**
         * A null message becomes the literal text "null" through toString rather than an absent
         * message.
         */
        public fun requireWithMessage(value: Boolean, message: String?) {
            if (!value) {
                throw IllegalArgumentException(message.toString())
            }
        }

        /**
         * Both bounds are inclusive, so n equal to lower or upper passes; the message says which
         * side failed.
         */
        public fun checkInRange(n: Int, lower: Int, upper: Int, messageName: String?) {
            if (n < lower) {
                throw IllegalArgumentException(
                    "$messageName is out of range of [$lower, $upper] (too low)"
                )
            } else if (n > upper) {
                throw IllegalArgumentException(
                    "$messageName is out of range of [$lower, $upper] (too high)"
                )
            }
        }

        fun checkNotNullWithMessage(value: Any?, message: String?) {
            if (value == null) {
                throw NullPointerException(message.toString())
            }
        }

        @JvmStatic
        fun checkState(value: Boolean, message: String?) {
            if (!value) {
                throw IllegalStateException(message)
            }
        }

        /**
         * Walks the polyline summing haversine segment lengths until the requested distance falls
         * inside a segment, then interpolates linearly in latitude and longitude. With fewer than
         * two vertices it defers to nearestPointOnTrack, which yields distance 0 at the lone
         * vertex or at (0, 0) for an empty track.
         */
        internal fun interpolateAlongTrack(track: List<GeoPoint>, distance: Double): TrackMatch {
            if (track.size < 2) {
                val first = track.firstOrNull()
                return nearestPointOnTrack(first ?: GeoPoint(0.0, 0.0), track)
            }

            var accumulated = 0.0
            var segmentIdx = 0
            while (segmentIdx < track.lastIndex) {
                val aPoint1 = track[segmentIdx]
                val aPoint2 = track[segmentIdx + 1]
                val separationInMeters = haversineDistance(aPoint1, aPoint2)

                /* Does our "walker" land inside this segment? */
                if (accumulated + separationInMeters >= distance || segmentIdx == track.lastIndex - 1) {
                    // Negative distances clamp to the segment start and excess distances to its
                    // end; e.g. segments of 100 m each with distance 150 give accumulated 100,
                    // clamped 50, fraction 0.5 on segment 1.
                    val clamped = (distance - accumulated).coerceIn(0.0, separationInMeters)
                    // Interpolation fraction in the range 0.0 ... 1.0; zero on near-zero-length segments
                    val segmentZoom =
                        if (separationInMeters < 0.5) 0.0 else clamped / separationInMeters

                    val lat = aPoint1.latitude + (aPoint2.latitude - aPoint1.latitude) * segmentZoom
                    val lon = aPoint1.longitude + (aPoint2.longitude - aPoint1.longitude) * segmentZoom

                    val newStopoverPoint = GeoPoint(lat, lon)

                    // The reported along-track distance uses the clamped offset, so it never
                    // exceeds the summed track length.
                    val zoomedIn = accumulated + clamped

                    return TrackMatch(
                        distanceToStartMeters = zoomedIn    /* distance travelled  */,
                        distanceToTrackMeters = 0.0        /* within this segment  */,
                        alongTrackMeters = zoomedIn,
                        nearestPoint = newStopoverPoint,
                        segmentIndex = segmentIdx
                    )
                }

                accumulated += separationInMeters
                segmentIdx++
            }

            /* Fallback: distance >= total length -> return last vertex */
            return nearestPointOnTrack(track.last(), track)
        }

        /**
         * Projects the location onto every edge in a local flat approximation and keeps the edge
         * with the smallest perpendicular offset; with strict less-than, the earliest edge wins
         * ties.
         */
        internal fun nearestPointOnTrack(
            location: GeoPoint,          // point to match
            track: List<GeoPoint>        // polyline to match against
        ): TrackMatch {
            // With no track, the location itself is echoed back with all distances zero.
            if (track.isEmpty()) {               // nothing to match
                return TrackMatch(
                    0.0, 0.0, 0.0, location, 0
                )
            }
            if (track.size == 1) {               // single vertex
                val dist = haversineDistance(location, track.first())
                return TrackMatch(dist, dist, 0.0, track.first(), 0)
            }

            var bestPoint = track.first()
            var bestSegment = 0
            var distAlong = 0.0   // running length along track
            var bestAlong = 0.0   // distance to best projection
            var bestPerp = Double.MAX_VALUE   // cross-track error

            // iterate over every [A,B] edge
            for (i in 0 until track.lastIndex) {
                val a = track[i]
                val b = track[i + 1]
                val segLen = haversineDistance(a, b)

                // Skip near-zero-length edges (GPS duplicates etc.)
                if (segLen < 0.5) {
                    val endToLocation = haversineDistance(location, a)
                    if (endToLocation < bestPerp) {
                        bestPerp = endToLocation
                        bestPoint = a
                        bestSegment = i
                        bestAlong = distAlong   // at start of this edge
                    }
                    distAlong += segLen
                    continue
                }

                /* ---- project P onto edge AB (planar, meters, relative to A) ---- */
                val mPerLon = cos(Math.toRadians((a.latitude + b.latitude) / 2.0)) * 111_320.0
                val dLng = b.longitude - a.longitude
                val dx = dLng * mPerLon
                val dLat = b.latitude - a.latitude
                val dy = dLat * 111_320.0
                val px = (location.longitude - a.longitude) * mPerLon
                val py = (location.latitude - a.latitude) * 111_320.0

                // Scalar projection of AP onto AB divided by |AB|²; e.g. A=(0,0), B=(0,0.001),
                // P=(0.0005,0.0005) gives dx≈111.32, px=py≈55.66, so t=0.5 and the offset is about
                // 55.66 m.
                val t = (py * dy + px * dx) / (dy * dy + dx * dx)
                val tClamped = t.coerceIn(0.0, 1.0)          // can't start before a, and can't end past b

                val proj = GeoPoint(
                    dLat * tClamped + a.latitude,
                    dLng * tClamped + a.longitude
                )

                val offX = px - dx * tClamped
                val offY = py - dy * tClamped
                val perpDistance = sqrt(offY * offY + offX * offX)

                // The along-edge part scales the haversine edge length by t, while the
                // perpendicular distance comes from the planar coordinates.
                val proposed = SegmentProjection(proj, segLen * tClamped, perpDistance)
                if (proposed.distanceMeters < bestPerp) {
                    bestPoint = proposed.point
                    bestPerp = proposed.distanceMeters

                    bestAlong = distAlong + proposed.alongMeters
                    bestSegment = i
                }
                distAlong += segLen
            }

            // This is a straight-line distance to the first vertex, not a distance measured along
            // the track.
            val distPointToStart = haversineDistance(location, track.first())
            return TrackMatch(
                distanceToStartMeters = distPointToStart,
                distanceToTrackMeters = bestPerp,
                alongTrackMeters = bestAlong,
                nearestPoint = bestPoint,
                segmentIndex = bestSegment
            )
        }

        /**
         * Keeps only waypoints whose projection lies more than distance plus 1 m along the track;
         * with an empty track every along value is 0, so a waypoint is kept only when distance is
         * below -1.
         */
        fun filterWaypointsOffTrack(
            distance: Double,
            track: List<GeoPoint>,
            waypoints: List<GeoPoint>
        ): ArrayList<GeoPoint> {
            val result = ArrayList<GeoPoint>()
            for (waypoint in waypoints) {
                if (nearestPointOnTrack(waypoint, track).alongTrackMeters > 1.0 + distance) {
                    result.add(waypoint)
                }
            }
            return result
        }

        fun isValidLatLng(q: GeoFix): Boolean {
            val lat = q.point.latitude
            val lng = q.point.longitude
            // The MAX_VALUE comparisons fail for NaN and infinities; the final clause rejects
            // points within 1e-5 degrees of (0, 0) on both axes.
            return Math.abs(lat) <= Double.MAX_VALUE &&
                    Math.abs(lng) <= Double.MAX_VALUE &&
                    lat in -90.0..90.0 &&
                    lng in -180.0..180.0 &&
                    (java.lang.Math.abs(lat) > 1.0E-5 || java.lang.Math.abs(lng) > 1.0E-5)
        }

        /**
         * Drops the first forcedSpacingMeters of the track: the interpolated point at that
         * distance becomes the new start, followed by every vertex after its segment. E.g. three
         * vertices 100 m apart with spacing 150 yield the midpoint of the second segment plus the
         * last vertex.
         */
        fun simplifyTrackByDistance(track: List<GeoPoint>, forcedSpacingMeters: Double): List<GeoPoint> {
            if (track.size < 2) return emptyList()

            // quick escape when user wants basically every raw vertex
            if (forcedSpacingMeters <= 1.0) return track

            val result = interpolateAlongTrack(track, forcedSpacingMeters)

            val firstKept = result.segmentIndex
            val tail = track.size - firstKept          // +1 for the interpolated start point
            val out = ArrayList<GeoPoint>(tail + 1).apply {
                add(result.nearestPoint)
            }
            for (i in firstKept + 1..track.lastIndex) out += track[i]
            // A result with fewer than two points is reported as an empty track, matching the
            // short-input case above.
            return if (out.size >= 2) out else emptyList()
        }

        /**
         * Initial great-circle bearing measured clockwise from north; from (0,0) to (0,1), y is
         * positive and x is zero, giving 90 (east). Identical points give 0.
         */
        fun bearingDegrees(from: GeoPoint, to: GeoPoint): Float {
            val phi1 = Math.toRadians(from.latitude)
            val phi2 = Math.toRadians(to.latitude)
            val dLambda = Math.toRadians(to.longitude - from.longitude)

            val y = sin(dLambda) * cos(phi2)
            val x = cos(phi1) * sin(phi2) -
                    sin(phi1) * cos(phi2) * cos(dLambda)

            val theta = atan2(y, x)                        // atan2 in radians
            // Kotlin's % keeps the sign of the dividend, so a negative angle such as -90 needs the
            // +360 step to become 270.
            val deg = Math.toDegrees(theta) % 360.0
            return (if (deg < 0.0) deg + 360.0 else deg).toFloat()   // wrap to 0-360
        }

        /**
         * fromIndex is inclusive and toIndex exclusive; indices outside the array throw
         * ArrayIndexOutOfBoundsException.
         */
        fun clearRange(array: Array<Any?>, fromIndex: Int, toIndex: Int) {
            for (index in fromIndex until toIndex) {
                array[index] = null
            }
        }

        fun valueEquals(first: Int, second: Int): Boolean {
            return first == second
        }

        fun TextView.setTextLineHeight(requestedLineHeight: Int) {
            if (requestedLineHeight < 0) {
                throw IllegalArgumentException()
            }

            // With a null argument this returns the font's recommended line spacing in pixels,
            // used as the natural line height.
            val fm = paint.getFontMetricsInt(null)
            // Only the difference is added as extra spacing, so a requested height below the
            // font's height shrinks lines; e.g. a font height of 20 with a request of 24 adds 4
            // px. An equal request leaves any earlier spacing untouched.
            if (requestedLineHeight != fm) {
                // Set lineSpacingExtra to the difference and lineSpacingMultiplier to 1.
                val lineSpacing = (requestedLineHeight - fm).toFloat()
                setLineSpacing(lineSpacing, 1f)
            }
        }

    }

}

/**
 * Null fields are omitted rather than written as JSON null, and several keys differ from the
 * property names, e.g. speedKmh is written as "speed" and ax as "accelX".
 */
fun sensorSampleToJson(sample: SensorSample): String {
    return buildJsonObject {
        sample.timestampMillis?.let { put("ts", it) }
        sample.rideOrder?.let { put("deviceRideOrder", it) }
        sample.ax?.let { put("accelX", it) }
        sample.ay?.let { put("accelY", it) }
        sample.az?.let { put("accelZ", it) }
        sample.gx?.let { put("gyroX", it) }
        sample.gy?.let { put("gyroY", it) }
        sample.gz?.let { put("gyroZ", it) }
        sample.speedKmh?.let { put("speed", it) }
        sample.latitude?.let { put("latitude", it) }
        sample.longitude?.let { put("longitude", it) }
        sample.altitude?.let { put("altitude", it) }
        sample.slope?.let { put("slope", it) }

        sample.tofJson?.let { put("tofMatrix", it) }
        sample.posture?.let { put("posture", it) }
        sample.slopeLevel?.let { put("slopeLevel", it) }
        sample.realtimeSlope?.let { put("realtimeSlope", it) }
        sample.cadence?.let { put("cadence", it) }
        sample.compositeScore?.let { put("compositeScore", it) }
        sample.paceScore?.let { put("paceScore", it) }
        sample.postureScore?.let { put("postureScore", it) }

    }.toString()
}

fun Array<Any?>.arrayMatchesList(
    start: Int,
    length: Int,
    list: List<Any?>
): Boolean {
    // The length must match the list size exactly; a start plus length beyond the array throws.
    return length == list.size && (0 until length).all {
        this[start + it] == list[it]
    }
}

/**
 * The capacity hint reserves about three characters per element plus the brackets; null elements
 * print as "null".
 */
fun Array<Any?>.arrayToString(
    start: Int,
    length: Int,
    collection: Collection<*>
) = buildString(3 * length + 2) {
    append("[")
    for (i in 0 until length) {
        if (i > 0) {
            append(", ")
        }
        val element = this@arrayToString[start + i]
        // The identity check prints a placeholder when the collection contains itself, avoiding
        // endless recursion through its own toString.
        if (element === collection) {
            append("(this Collection)")
        } else {
            append(element)
        }
    }
    append("]")
}
