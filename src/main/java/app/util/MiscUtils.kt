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
import androidx.camera.core.CameraSelector
import androidx.camera.core.Logger
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraRepository
import androidx.camera.core.impl.CameraValidator
import androidx.camera.core.impl.StreamSpec
import androidx.compose.foundation.lazy.layout.IntervalList
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Constraints
import androidx.core.app.AppOpsManagerCompat
import androidx.room.RoomSQLiteQuery
import androidx.room.util.query as dbQuery
import androidx.work.Configuration
import androidx.work.WorkRequest
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkDatabase
import app.map.GeoPoint as GeoFix
import app.map.LatLngPoint as GeoPoint
import app.navigation.RouteTrackProgress as TrackMatch
import app.ride2.RideTelemetryPoint as SensorSample
import app.navigation.SegmentProjection
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.Buffer
import okio.ByteString
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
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
        var sharedState: androidx.compose.ui.graphics.vector.ImageVector? = null

        fun getMainHandler(): Handler =
            mainHandler ?: synchronized(MiscUtils::class.java) {
                mainHandler ?: android.os.Handler.createAsync(
                    android.os.Looper.getMainLooper()
                ).also { mainHandler = it }
            }

        fun haversineDistance(from: GeoPoint, to: GeoPoint): Double {
            val R = 6371000.0 // Earth radius in meters
            val dLat = Math.toRadians(to.latitude - from.latitude)
            val dLng = Math.toRadians(to.longitude - from.longitude)
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                    Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude)) *
                    Math.sin(dLng / 2) * Math.sin(dLng / 2)
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
            // With this radius one degree of latitude is about 111,195 m (6,371,000 × π/180).
            return R * c
        }

        fun requireTrue(value: Boolean) {
            if (!value) {
                throw IllegalArgumentException()
            }
        }

        /**
         * A null message becomes the text "null"; checkNotNullWithMessage below does the same.
         */
        public fun requireWithMessage(value: Boolean, message: String?) {
            if (!value) {
                throw IllegalArgumentException(message.toString())
            }
        }

        /**
         * Both bounds are inclusive: with [0, 10], 10 passes and 11 throws "too high".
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
         * Throws when unfinished content-uri workers already stored, plus the new ones, exceed
         * configuration.contentUriTriggerWorkersLimit; reaching the limit exactly passes. With a limit of 8, 5 stored plus 3
         * new passes and plus 4 throws.
         */
        public fun enforceContentUriWorkerLimit(
            workDatabase: WorkDatabase,
            configuration: Configuration,
            continuation: WorkContinuationImpl
        ) {
            val queue = ArrayDeque<WorkContinuationImpl>()
            queue.addLast(continuation)

            var contentUriWorkersToEnqueue = 0
            while (queue.isNotEmpty()) {
                val current = queue.removeLast()
                val workRequestSpecs = current.work
                contentUriWorkersToEnqueue += workRequestSpecs.count {
                    (it as WorkRequest).workSpec.constraints.contentUriTriggers.isNotEmpty()
                }
            }

            // With nothing new to count, the database is not queried.
            if (contentUriWorkersToEnqueue == 0) {
                return
            }

            // Count the already enqueued, unfinished workers that have content uri triggers.
            val query = RoomSQLiteQuery.acquire(
                "Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)",
                0
            )
            val database = workDatabase
            // Room rejects this blocking read when it is called inside a suspending transaction.
            database.assertNotSuspendingTransaction()
            val cursor = dbQuery(database, query, false, null)
            var contentUriWorkersCount = 0
            // The cursor is closed and the pooled query released even if reading throws.
            try {
                if (cursor.moveToFirst()) {
                    // An empty result leaves the count at 0.
                    contentUriWorkersCount = cursor.getInt(0)
                }
            } finally {
                cursor.close()
                query.release()
            }

            if (contentUriWorkersToEnqueue + contentUriWorkersCount <= configuration.contentUriTriggerWorkersLimit) {
                // All good.
                return
            }

            // Not good, report the problem and refuse the input.
            val message = "Too many workers with contentUriTriggers are enqueued:\n" +
                    "contentUriTrigger workers limit: ${configuration.contentUriTriggerWorkersLimit};\n" +
                    "already enqueued count: $contentUriWorkersCount;\n" +
                    "current enqueue operation count: $contentUriWorkersToEnqueue.\n" +
                    "To address this issue you can: \n" +
                    "1. enqueue less workers or batch some of workers with content uri triggers together;\n" +
                    "2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\n" +
                    "Please beware that workers with content uri triggers immediately occupy slots in " +
                    "JobScheduler so no updates to content uris are missed."
            throw IllegalArgumentException(message)
        }

        internal fun interpolateAlongTrack(track: List<GeoPoint>, distance: Double): TrackMatch {
            // A single point matches itself at 0 m; an empty track yields a match at 0,0.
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
                    // The walk stops in the first segment whose end reaches distance, and the last
                    // segment takes any remainder. The clamp keeps a negative distance at the
                    // first vertex and an overlong one at the last vertex. Example: segments of
                    // 100 m and 50 m with distance 120 give segment 1, clamped 20, fraction 0.4,
                    // and 120 as anchorDist and locD. Distance 500 gives the last vertex at 150.
                    val clamped = (distance - accumulated).coerceIn(0.0, separationInMeters)
                    // Interpolation fraction in the range 0.0 ... 1.0; zero on near-zero-length segments
                    val segmentZoom =
                        if (separationInMeters < 0.5) 0.0 else clamped / separationInMeters

                    val lat = aPoint1.latitude + (aPoint2.latitude - aPoint1.latitude) * segmentZoom
                    val lon = aPoint1.longitude + (aPoint2.longitude - aPoint1.longitude) * segmentZoom

                    val newStopoverPoint = GeoPoint(lat, lon)

                    // A segment under 0.5 m returns its start vertex, yet the reported distance
                    // still includes clamped.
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

        internal fun nearestPointOnTrack(
            location: GeoPoint,          // point to match
            track: List<GeoPoint>        // polyline to match against
        ): TrackMatch {
            // An empty track matches the location itself, with every distance 0 and segment 0.
            if (track.isEmpty()) {               // nothing to match
                return TrackMatch(
                    0.0, 0.0, 0.0, location, 0
                )
            }
            // With one vertex the match is that vertex, perpD is the straight distance and locD is
            // 0.
            if (track.size == 1) {               // single vertex
                val dist = haversineDistance(location, track.first())
                return TrackMatch(dist, dist, 0.0, track.first(), 0)
            }

            var bestPoint = track.first()
            var bestSegment = 0
            var distAlong = 0.0   // running length along track
            var bestAlong = 0.0   // distance to best projection
            // Starting at MAX_VALUE makes the first scored edge win.
            var bestPerp = Double.MAX_VALUE   // cross-track error

            // iterate over every [A,B] edge
            for (i in 0 until track.lastIndex) {
                val a = track[i]
                val b = track[i + 1]
                val segLen = haversineDistance(a, b)

                // Skip near-zero-length edges (GPS duplicates etc.)
                if (segLen < 0.5) {
                    // A near-zero edge is scored by the straight distance to its start vertex. Its
                    // length still goes into distAlong so later edges keep correct offsets.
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
                // Projection uses a flat local approximation: 111,320 m per degree of latitude,
                // and for longitude that figure times the cosine of the edge's mean latitude
                // (about 55,660 m at 60 degrees).
                val dLng = b.longitude - a.longitude
                val dx = dLng * mPerLon
                val dLat = b.latitude - a.latitude
                val dy = dLat * 111_320.0
                val px = (location.longitude - a.longitude) * mPerLon
                val py = (location.latitude - a.latitude) * 111_320.0

                // t is where the foot of the perpendicular falls, as a fraction of AB. Edges under
                // 0.5 m were handled above, which keeps the divisor away from zero. Example in
                // meters: A=(0,0), B=(100,0), P=(30,40) gives t=0.3 and perpDistance 40.
                val t = (py * dy + px * dx) / (dy * dy + dx * dx)
                val tClamped = t.coerceIn(0.0, 1.0)          // can't start before a, and can't end past b

                val proj = GeoPoint(
                    dLat * tClamped + a.latitude,
                    dLng * tClamped + a.longitude
                )

                val offX = px - dx * tClamped
                val offY = py - dy * tClamped
                val perpDistance = sqrt(offY * offY + offX * offX)

                // alongDistance scales the haversine length by the planar fraction, so bestAlong
                // is in haversine meters while perpDistance stays planar.
                val proposed = SegmentProjection(proj, segLen * tClamped, perpDistance)
                // Strict < keeps the earliest edge on ties.
                if (proposed.distanceMeters < bestPerp) {
                    bestPoint = proposed.point
                    bestPerp = proposed.distanceMeters

                    bestAlong = distAlong + proposed.alongMeters
                    bestSegment = i
                }
                distAlong += segLen
            }

            // anchorDist is the straight-line distance from location to the first vertex, not a
            // distance along the track. interpolateAlongTrack fills the same field with distance
            // travelled.
            val distPointToStart = haversineDistance(location, track.first())
            return TrackMatch(
                distanceToStartMeters = distPointToStart,
                distanceToTrackMeters = bestPerp,
                alongTrackMeters = bestAlong,
                nearestPoint = bestPoint,
                segmentIndex = bestSegment
            )
        }

        fun filterWaypointsOffTrack(
            distance: Double,
            track: List<GeoPoint>,
            waypoints: List<GeoPoint>
        ): ArrayList<GeoPoint> {
            val result = ArrayList<GeoPoint>()
            for (waypoint in waypoints) {
                // A waypoint is kept only if its projection lies more than 1 m beyond distance. At
                // distance 200, a waypoint projecting to 201 m is dropped and one at 201.5 m is
                // kept. Input order is preserved, and each waypoint scans the whole track.
                if (nearestPointOnTrack(waypoint, track).alongTrackMeters > 1.0 + distance) {
                    result.add(waypoint)
                }
            }
            return result
        }

        fun isValidLatLng(q: GeoFix): Boolean {
            val lat = q.point.latitude
            val lng = q.point.longitude
            // NaN fails every comparison and infinities exceed Double.MAX_VALUE, so both are
            // rejected. A point within 1e-5 degrees of 0,0 in both coordinates is also rejected,
            // e.g. (0.000001, 0.000003); (0.0, 10.0) passes.
            return Math.abs(lat) <= Double.MAX_VALUE &&
                    Math.abs(lng) <= Double.MAX_VALUE &&
                    lat in -90.0..90.0 &&
                    lng in -180.0..180.0 &&
                    (java.lang.Math.abs(lat) > 1.0E-5 || java.lang.Math.abs(lng) > 1.0E-5)
        }

        fun simplifyTrackByDistance(track: List<GeoPoint>, forcedSpacingMeters: Double): List<GeoPoint> {
            // Fewer than two points give an empty list. A spacing of 1 m or less returns the same
            // list instance, not a copy.
            if (track.size < 2) return emptyList()

            // quick escape when user wants basically every raw vertex
            if (forcedSpacingMeters <= 1.0) return track

            // The result starts at the point forcedSpacingMeters along the track and continues
            // with every vertex after that point's segment. With AB 100 m, BC 50 m and spacing 30,
            // it is [point 30 m along AB, B, C].
            val result = interpolateAlongTrack(track, forcedSpacingMeters)

            val firstKept = result.segmentIndex
            val tail = track.size - firstKept          // +1 for the interpolated start point
            val out = ArrayList<GeoPoint>(tail + 1).apply {
                add(result.nearestPoint)
            }
            for (i in firstKept + 1..track.lastIndex) out += track[i]
            return if (out.size >= 2) out else emptyList()
        }

        fun bearingDegrees(from: GeoPoint, to: GeoPoint): Float {
            val phi1 = Math.toRadians(from.latitude)
            val phi2 = Math.toRadians(to.latitude)
            val dLambda = Math.toRadians(to.longitude - from.longitude)

            val y = sin(dLambda) * cos(phi2)
            val x = cos(phi1) * sin(phi2) -
                    sin(phi1) * cos(phi2) * cos(dLambda)

            val theta = atan2(y, x)                        // atan2 in radians
            // This is the initial great-circle bearing, clockwise from north: (0,0) to (0,1) gives
            // 90, and (0,0) to (1,0) gives 0. % 360 leaves results in (-360, 360), and negatives
            // are shifted up, so -90 becomes 270.
            val deg = Math.toDegrees(theta) % 360.0
            return (if (deg < 0.0) deg + 360.0 else deg).toFloat()   // wrap to 0-360
        }

        // Shifts a text range to account for the removal of another range.
        fun adjustRangeForDeletion(range: TextRange, removed: TextRange): TextRange {
            var start = range.start
            var end = range.end
            // The comparisons are strict, so ranges that only touch the removed one do not count
            // as overlapping. A range ending where the removal starts is left alone; one starting
            // where it ends is shifted.
            if (removed.start < range.end && range.start < removed.end) {
                // The removal covers the whole range, which collapses to an empty range at the
                // removal's start.
                if (removed.start <= range.start && range.end <= removed.end) {
                    start = removed.start
                    end = start
                } else if (range.start <= removed.start && removed.end <= range.end) {
                    // The removal lies inside the range, so only end moves.
                    end -= removed.length
                } else {
                    val removedStart = removed.start
                    // Partial overlap. start is below the removal's end here, so the choice
                    // depends on whether the removal begins after start. If it does, the range is
                    // cut there; otherwise its start moves to the removal's start.
                    if (start >= removed.end || removedStart > start) {
                        end = removed.start
                    } else {
                        start = removed.start
                        end -= removed.length
                    }
                }
            } else if (end > removed.start) {
                // There is no overlap and the range lies after the removal, so both ends shift.
                // Ranges wholly before it come back unchanged.
                start -= removed.length
                end -= removed.length
            }
            return TextRange(start, end)
        }

        @Throws(CameraValidator.CameraIdListIncorrectException::class)
        public fun checkCameraLensFacing(
            context: Context, cameraSource: CameraRepository, input: CameraSelector?,
        ) {
            var lensFacingInteger: Int? = null
            // A null input checks both facings. Otherwise only the reported facing is checked, and
            // nothing at all when the input reports none or throws IllegalStateException.
            if (input != null) {
                try {
                    lensFacingInteger = input.lensFacing
                    if (lensFacingInteger == null) {
                        Logger.d(TAG_CAMERA_VALIDATOR,
                            "No lens facing info in the availableCamerasSelector, " +
                                "don't verify the camera lens facing.")
                        return
                    }
                } catch (e: IllegalStateException) {
                    Logger.w(TAG_CAMERA_VALIDATOR,
                        "Cannot get lens facing from the availableCamerasSelector don't" +
                            " verify the camera lens facing.",
                        e)
                    return
                }
            }
            Logger.d(TAG_CAMERA_VALIDATOR,
                "Verifying camera lens facing on ${Build.DEVICE},"
                    + " lensFacingInteger: $lensFacingInteger")

            val packageManager: PackageManager = context.packageManager

            try {
                // Lens facing 1 is the back camera.
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                    (input == null || lensFacingInteger == 1)) {
                    // Make sure the camera library has found a back camera.
                    val iterator = CameraSelector.DEFAULT_BACK_CAMERA.filter(cameraSource.cameras).iterator()
                    if (!iterator.hasNext()) {
                        throw IllegalArgumentException("No available camera can be found")
                    }
                    iterator.next()
                }

                // Lens facing 0 is the front camera.
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) &&
                    (input == null || lensFacingInteger == 0)) {
                    // Same as above
                    val iterator = CameraSelector.DEFAULT_FRONT_CAMERA.filter(cameraSource.cameras).iterator()
                    if (!iterator.hasNext()) {
                        throw IllegalArgumentException("No available camera can be found")
                    }
                    iterator.next()
                }
            } catch (e: IllegalArgumentException) {
                // Any IllegalArgumentException raised inside the try, not only the two thrown
                // above, is rethrown with the cause attached.
                Logger.e(TAG_CAMERA_VALIDATOR,
                    "Camera LensFacing verification failed, existing cameras: " + cameraSource.cameras)
                throw CameraValidator.CameraIdListIncorrectException("Expected camera missing from device.", cameraSource.cameras.size, e)
            }
        }

        private const val TAG_CAMERA_VALIDATOR: String = "CameraValidator"

        /**
         * fromIndex is inclusive and toIndex exclusive; nothing happens when fromIndex >= toIndex.
         */
        fun clearRange(array: Array<Any?>, fromIndex: Int, toIndex: Int) {
            for (index in fromIndex until toIndex) {
                array[index] = null
            }
        }

        // Binary search for the interval whose start index is the last one not above the given index.
        fun findIntervalIndex(index: Int, intervals: MutableVector<IntervalList.Interval<*>>): Int {
            // Starts must be ascending. An empty list, or an index before the first start, yields
            // 0. With starts [0, 5, 10] and index 7, mid 1 starts at 5 and the next start 10 is
            // above 7, so the result is 1.
            var high = intervals.size - 1
            var low = 0
            while (low < high) {
                val mid = (high - low) / 2 + low
                val midStart = intervals[mid].startIndex
                if (midStart != index) {
                    if (midStart >= index) {
                        high = mid - 1
                        continue
                    }
                    low = mid + 1
                    // low = mid + 1 never exceeds high here, so content[low] is in range. If that
                    // interval already starts after index, mid is the answer.
                    if (index >= intervals[low].startIndex) {
                        continue
                    }
                }
                low = mid
                break
            }
            return low
        }

        // Writes a trie node for the byte strings in [fromIndex, toIndex) starting at byteStringOffset.
        fun buildTrie(
            nodeOffset: Long,
            node: Buffer,
            byteStringOffset: Int,
            byteStrings: ArrayList<*>,
            fromIndex: Int,
            toIndex: Int,
            indexes: ArrayList<*>
        ) {
            var from = fromIndex
            var offset = byteStringOffset
            // Preconditions: the range is non-empty and no string in it is shorter than the offset
            // already consumed.
            require(from < toIndex)
            for (index in from until toIndex) {
                require((byteStrings[index] as ByteString).size >= offset)
            }
            var first = byteStrings[from] as ByteString
            val last = byteStrings[toIndex - 1] as ByteString
            val prefixIndex: Int
            // A string that ends exactly at offset becomes this node's prefixIndex and is left out
            // of the branches; otherwise prefixIndex is -1. Only the string at from is checked, so
            // such a string must come first in the range.
            if (offset == first.size) {
                prefixIndex = (indexes[from] as Number).toInt()
                from++
                first = byteStrings[from] as ByteString
            } else {
                prefixIndex = -1
            }
            // Counting changes between neighbours only gives the number of distinct bytes if the
            // strings are sorted, so equal bytes sit next to each other. If first and last share
            // the byte at offset, a scan node over their common prefix is written instead.
            if (first[offset] != last[offset]) {
                // Select node: one branch per distinct byte at this offset.
                var selectChoiceCount = 1
                for (index in from + 1 until toIndex) {
                    if ((byteStrings[index - 1] as ByteString)[offset] != (byteStrings[index] as ByteString)[offset]) {
                        selectChoiceCount++
                    }
                }
                // Children start after this node's own values: 2 header values, then one byte and
                // one reference per choice, hence 2 + selectChoiceCount * 2. With 3 choices the
                // children begin 8 values past node.b / 4 + nodeOffset.
                val childNodesOffset = node.size / 4L + nodeOffset + 2 + selectChoiceCount * 2
                node.writeInt(selectChoiceCount)
                node.writeInt(prefixIndex)
                for (index in from until toIndex) {
                    val rangeByte = (byteStrings[index] as ByteString)[offset]
                    if (index == from || rangeByte != (byteStrings[index - 1] as ByteString)[offset]) {
                        node.writeInt(rangeByte.toInt() and 0xff)
                    }
                }
                val childNodes = Buffer()
                var rangeStart = from
                while (rangeStart < toIndex) {
                    val rangeByte = (byteStrings[rangeStart] as ByteString)[offset]
                    var rangeEnd = toIndex
                    for (index in rangeStart + 1 until toIndex) {
                        if (rangeByte != (byteStrings[index] as ByteString)[offset]) {
                            rangeEnd = index
                            break
                        }
                    }
                    // A branch holding one string that ends right after this byte stores that
                    // string's entry from indexes directly instead of a child node.
                    if (rangeStart + 1 == rangeEnd && offset + 1 == (byteStrings[rangeStart] as ByteString).size) {
                        node.writeInt((indexes[rangeStart] as Number).toInt())
                    } else {
                        // childNodes.b is read before the recursive call, so each negated
                        // reference points where that child's values start once childNodes is
                        // appended by node.writeAll below.
                        node.writeInt((childNodes.size / 4L + childNodesOffset).toInt() * -1)
                        buildTrie(childNodesOffset, childNodes, offset + 1, byteStrings, rangeStart, rangeEnd, indexes)
                    }
                    rangeStart = rangeEnd
                }
                node.writeAll(childNodes)
            } else {
                // Scan node: the shared prefix of the first and last byte string.
                val min = Math.min(first.size, last.size)
                var prefixLength = 0
                var index = offset
                while (index < min && first[index] == last[index]) {
                    prefixLength++
                    index++
                }
                // A scan node holds 2 header values, prefixLength bytes and one final entry, so
                // with a 4-byte prefix its children begin 7 values past the node start.
                val childNodesOffset = node.size / 4L + nodeOffset + 2 + prefixLength + 1L
                // A select node starts with its positive choice count; a scan node starts with
                // -prefixLength.
                node.writeInt(-prefixLength)
                node.writeInt(prefixIndex)
                val end = prefixLength + offset
                while (offset < end) {
                    node.writeInt(first[offset].toInt() and 0xff)
                    offset++
                }
                // With one string left, check requires it to end exactly where the prefix ends,
                // and its index takes the place of a child reference.
                if (from + 1 == toIndex) {
                    check(end == (byteStrings[from] as ByteString).size)
                    node.writeInt((indexes[from] as Number).toInt())
                } else {
                    val childNodes = Buffer()
                    node.writeInt((childNodes.size / 4L + childNodesOffset).toInt() * -1)
                    buildTrie(childNodesOffset, childNodes, end, byteStrings, from, toIndex, indexes)
                    node.writeAll(childNodes)
                }
            }
        }

        fun computeCropRects(
            sensorRect: Rect,
            mirrored: Boolean,
            aspectRatio: Rational?,
            rotationDegrees: Int,
            scaleType: Int,
            layoutDirection: Int,
            surfaceSizes: HashMap<*, *>
        ): HashMap<UseCase, Rect> {
            requireWithMessage(
                sensorRect.width() > 0 && sensorRect.height() > 0,
                "Cannot compute viewport crop rects zero sized sensor rect."
            )
            val sensorRectF = RectF(sensorRect)
            val matrices = HashMap<UseCase, Matrix>()
            var viewPortRect = RectF(sensorRect)
            // Each surface is fitted, centred, into the sensor rect, and the viewport is the area
            // all fitted surfaces share. RectF.intersect leaves viewPortRect unchanged when a
            // surface does not overlap it.
            for (entry in surfaceSizes.entries) {
                val matrix = Matrix()
                val surfaceRect = RectF(
                    0.0f, 0.0f,
                    (entry.value as StreamSpec).resolution.width.toFloat(),
                    (entry.value as StreamSpec).resolution.height.toFloat()
                )
                matrix.setRectToRect(surfaceRect, sensorRectF, Matrix.ScaleToFit.CENTER)
                matrices[entry.key as UseCase] = matrix
                val mappedRect = RectF()
                matrix.mapRect(mappedRect, surfaceRect)
                viewPortRect.intersect(mappedRect)
            }
            // Swap the aspect ratio for rotations of 90 and 270 degrees.
            val rotatedRatio: Rational?
            if (rotationDegrees != 90 && rotationDegrees != 270) {
                // For 90 and 270 the ratio is swapped, e.g. 4:3 becomes 3:4.
                rotatedRatio = Rational(aspectRatio!!.numerator, aspectRatio.denominator)
            } else if (aspectRatio == null) {
                rotatedRatio = aspectRatio
            } else {
                rotatedRatio = Rational(aspectRatio.denominator, aspectRatio.numerator)
            }
            // Scale type 3 keeps the shared area as is; 0, 1 and 2 fit the ratio to its start,
            // centre or end.
            if (scaleType != 3) {
                val matrix = Matrix()
                val ratioRect = RectF(0.0f, 0.0f, rotatedRatio!!.numerator.toFloat(), rotatedRatio.denominator.toFloat())
                when (scaleType) {
                    0 -> matrix.setRectToRect(ratioRect, viewPortRect, Matrix.ScaleToFit.START)
                    1 -> matrix.setRectToRect(ratioRect, viewPortRect, Matrix.ScaleToFit.CENTER)
                    2 -> matrix.setRectToRect(ratioRect, viewPortRect, Matrix.ScaleToFit.END)
                    else -> throw IllegalStateException("Unexpected scale type: $scaleType")
                }
                val cropRect = RectF()
                matrix.mapRect(cropRect, ratioRect)
                // layoutDirection 1 inverts mirrored, so the two together cancel.
                val isMirrored = (layoutDirection == 1) xor mirrored
                // Depending on rotation and effective mirroring, the fitted crop is reflected
                // about the viewport centre horizontally, vertically or both. For a centred fit
                // the reflection changes nothing.
                if ((rotationDegrees == 0 && !isMirrored) || (rotationDegrees == 90 && isMirrored)) {
                    viewPortRect = cropRect
                } else if ((rotationDegrees == 0 && isMirrored) || (rotationDegrees == 270 && !isMirrored)) {
                    val centerX = viewPortRect.centerX()
                    val doubleCenterX = centerX + centerX
                    viewPortRect = RectF(doubleCenterX - cropRect.right, cropRect.top, doubleCenterX - cropRect.left, cropRect.bottom)
                } else if ((rotationDegrees == 90 && !isMirrored) || (rotationDegrees == 180 && isMirrored)) {
                    val centerY = viewPortRect.centerY()
                    val doubleCenterY = centerY + centerY
                    viewPortRect = RectF(cropRect.left, doubleCenterY - cropRect.bottom, cropRect.right, doubleCenterY - cropRect.top)
                } else {
                    if (!((rotationDegrees == 180 && !isMirrored) || (rotationDegrees == 270 && isMirrored))) {
                        throw IllegalArgumentException("Invalid argument: mirrored $isMirrored rotation $rotationDegrees")
                    }
                    val centerY = viewPortRect.centerY()
                    val doubleCenterY = centerY + centerY
                    val flipped = RectF(cropRect.left, doubleCenterY - cropRect.bottom, cropRect.right, doubleCenterY - cropRect.top)
                    val centerX = viewPortRect.centerX()
                    val doubleCenterX = centerX + centerX
                    viewPortRect = RectF(doubleCenterX - flipped.right, flipped.top, doubleCenterX - flipped.left, flipped.bottom)
                }
            }
            val cropRects = HashMap<UseCase, Rect>()
            val mappedRect = RectF()
            val inverse = Matrix()
            // Each surface gets the final viewport mapped back through its inverse matrix and
            // rounded to whole pixels. mapRect overwrites mappedRect, so reusing it is fine.
            for ((key, value) in matrices) {
                value.invert(inverse)
                inverse.mapRect(mappedRect, viewPortRect)
                val rect = Rect()
                mappedRect.round(rect)
                cropRects[key] = rect
            }
            return cropRects
        }

        fun Context.checkPermissionWithAppOps(permission: String): Int {
            val pid = android.os.Process.myPid()
            val uid = android.os.Process.myUid()

            var pkgName: String? = packageName
            // A denied runtime check wins before app ops are consulted. A permission with no app
            // op is granted on that check alone.
            if (checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED)
                return PackageManager.PERMISSION_DENIED

            val op = AppOpsManagerCompat.permissionToOp(permission) ?: return PackageManager.PERMISSION_GRANTED

            if (pkgName == null) {
                val pkgs = packageManager.getPackagesForUid(uid)
                // Without a package name, the first package for this uid is used; none at all
                // counts as denied.
                if (pkgs == null || pkgs.isEmpty()) return PackageManager.PERMISSION_DENIED
                pkgName = pkgs[0]
            }

            val op_mode = if (android.os.Process.myUid() == uid && pkgName == packageName) {
                val appOpsManager = getSystemService(AppOpsManager::class.java)!!
                var effectiveMode = appOpsManager.checkOpNoThrow(
                    op, Binder.getCallingUid(), pkgName
                )
                // The op must allow both the calling uid and this app's own uid.
                if (effectiveMode == AppOpsManager.MODE_ALLOWED)
                    effectiveMode = appOpsManager.checkOpNoThrow(
                        op, uid, opPackageName
                    )
                effectiveMode
            } else getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(
                op, pkgName
            )
            // -2: denied by app op
            return if (op_mode != AppOpsManager.MODE_ALLOWED) -2
            else PackageManager.PERMISSION_GRANTED
        }

        fun addComposableDestination(
            builder: NavGraphBuilder,
            route: String,
            arguments: List<NamedNavArgument>?,
            content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit,
            defaults: Int
        ) {
            // Bit 2 of the defaults mask means no arguments were passed.
            val args: List<NamedNavArgument> = if ((defaults and 2) != 0) emptyList() else arguments!!
            builder.composable(route, args, content = content)
        }

        fun convertDuration(value: Double, sourceUnit: DurationUnit, targetUnit: DurationUnit): Double {
            val targetTimeUnit = targetUnit.toTimeUnit()
            val sourceTimeUnit = sourceUnit.toTimeUnit()
            val convert = targetTimeUnit.convert(1L, sourceTimeUnit)
            // Converting one source unit gives 0 when the target is coarser, so the value is
            // divided by the reverse factor instead. This keeps fractions: when one target unit is
            // 1000 source units, 1500 becomes 1.5.
            if (convert > 0L) {
                return value * convert
            }
            return value / sourceTimeUnit.convert(1L, targetTimeUnit)
        }

        /**
         * This is integer conversion, so fractions are lost; in the case above 1500 gives 1.
         */
        fun convertDurationUnit(value: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
            return targetUnit.toTimeUnit().convert(value, sourceUnit.toTimeUnit())
        }

        fun valueEquals(first: Int, second: Int): Boolean {
            return first == second
        }

        fun Layout.getEllipsisOffsetRight(lineIndex: Int, textPaint: Paint): Float {
            var ellipsisOffset = 0.0f
            // Only an ellipsized right-to-left line that reaches past the layout width gets an
            // offset; every other line returns 0.
            if (
                getEllipsisCount(lineIndex) > 0
                && getParagraphDirection(lineIndex) == Layout.DIR_RIGHT_TO_LEFT
                && width < getLineRight(lineIndex)
            ) {
                val ellipsisStartPos =
                    getPrimaryHorizontal(getLineStart(lineIndex) + getEllipsisStart(lineIndex))
                val ellipsisWidth =
                    getLineRight(lineIndex) - ellipsisStartPos + textPaint.measureText("\u2026")
                val paragraphAlignment = getParagraphAlignment(lineIndex)

                // Centre alignment splits the free space, hence the halving.
                ellipsisOffset =
                    if (paragraphAlignment == Layout.Alignment.ALIGN_CENTER) {
                        (width - getLineRight(lineIndex)) - (width - ellipsisWidth) / 2.0f
                    } else {
                        (width - getLineRight(lineIndex)) - (width - ellipsisWidth)
                    }
            }
            return ellipsisOffset
        }

        fun Layout.getEllipsisOffsetLeft(lineIndex: Int, textPaint: Paint): Float {
            var ellipsisOffset = 0.0f
            // Only an ellipsized left-to-right line that starts left of 0 gets an offset.
            if (
                getEllipsisCount(lineIndex) > 0
                && getParagraphDirection(lineIndex) == Layout.DIR_LEFT_TO_RIGHT
                && getLineLeft(lineIndex) < 0.0f
            ) {
                val leftEllipsisLeftPos =
                    getPrimaryHorizontal(getLineStart(lineIndex) + getEllipsisStart(lineIndex)) -
                            getLineLeft(lineIndex)
                val ellipsisWidth =
                    leftEllipsisLeftPos + textPaint.measureText("\u2026")
                val paragraphAlignment = getParagraphAlignment(lineIndex)

                ellipsisOffset =
                    if (paragraphAlignment == Layout.Alignment.ALIGN_CENTER) {
                        abs(getLineLeft(lineIndex)) + (width - ellipsisWidth) / 2
                    } else {
                        abs(getLineLeft(lineIndex)) + (width - ellipsisWidth)
                    }
            }
            return ellipsisOffset
        }

        fun TextView.setTextLineHeight(requestedLineHeight: Int) {
            if (requestedLineHeight < 0) {
                throw IllegalArgumentException()
            }

            // The extra spacing is the requested height minus the font's integer metrics value.
            // With 19 and a request of 24 it is 5 px; a smaller request gives a negative extra.
            val fm = paint.getFontMetricsInt(null)
            // When the request equals the metrics value, the current spacing is left as it is,
            // including any multiplier set earlier.
            if (requestedLineHeight != fm) {
                // Set lineSpacingExtra to the difference and lineSpacingMultiplier to 1.
                val lineSpacing = (requestedLineHeight - fm).toFloat()
                setLineSpacing(lineSpacing, 1f)
            }
        }

        fun rotateDimensions(
            orientation: Int,
            constraints: Constraints
        ): Constraints {
            // The order of the bounds depends on the orientation.
            return if (orientation == 1)
                // Both branches pass the same four values; orientation 1 swaps the first pair with
                // the second.
                Constraints(
                    constraints.minHeight,
                    constraints.maxHeight,
                    constraints.minWidth,
                    constraints.maxWidth
                )
            else Constraints(
                constraints.minWidth,
                constraints.maxWidth,
                constraints.minHeight,
                constraints.maxHeight
            )
        }

    }

}

fun sensorSampleToJson(sample: SensorSample): String {
    // Null fields are left out rather than written as null, so a sample with every field null
    // gives "{}".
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
    // Elements are compared with ==, i.e. equals, after the lengths match. Length 0 against an
    // empty list is true. Indices start until start + length must lie inside the array.
    return length == list.size && (0 until length).all {
        this[start + it] == list[it]
    }
}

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
        // This is an identity check, so a collection holding itself prints "(this Collection)"
        // instead of recursing without end.
        if (element === collection) {
            append("(this Collection)")
        } else {
            append(element)
        }
    }
    append("]")
}
