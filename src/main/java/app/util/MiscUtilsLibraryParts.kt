// Library code that R8 had merged into MiscUtils: WorkManager's content-uri worker limit,
// CameraX's lens-facing check and viewport crop rects, okio's trie builder, the permission
// checker, a navigation-compose destination builder, Compose text, layout and lazy-list helpers
// (a lowered LazyColumn and a lowered toggle among them), a JSON builder and the atomic helpers of
// a resolvable future. The real libraries provide all of it and nothing in the app calls it, so
// this file stays out of the build (held-out.txt); MiscUtils keeps the app's own functions.
package app.util

import A.B_2
import R.g_2
import S3.D_2
import T.C_2
import T.s0_2
import U.f0_2
import U.s_2
import U0.l0_2
import X.O_2
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Binder
import android.os.Build
import android.text.Layout
import android.util.Rational
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil
import androidx.work.impl.WorkDatabase
import b1.x_2
import com.amap.api.col._3nsl.H0_2
import app.state.J_2
import app.state.K_2
import app.state.L_2
import app.state.M_2
import m0.F0_2
import m0.M0_2
import m0.N0_2
import m0.T_2
import m0.i0
import m4.j_2
import n4.h_2
import y.e0_2
import app.ble.rules.i
import kotlin.math.abs

abstract class MiscUtilsLibraryParts {
    companion object {
        /**
         * Held in the companion object, so one value is shared by every caller of these functions;
         * it starts as null.
         */
        var sharedState: I0.f_2? = null

        /**
         * Throws before anything is enqueued when the new content-uri workers plus those already
         * stored would exceed configuration.i; returning normally lets the enqueue go ahead. The
         * new count comes from the request specs of the continuation, and the stored count comes
         * from one SQL query, which runs only when the new count is non-zero.
         */
        public fun enforceContentUriWorkerLimit(
            workDatabase: WorkDatabase,
            configuration: E2.a_2,
            continuation: F2.w
        ) {
            // The deque starts with the continuation alone. The loop below takes items from its
            // end until it is empty and sums over every continuation it holds.
            val queue = ArrayDeque<F2.w>()
            queue.addLast(continuation)

            var contentUriWorkersToEnqueue = 0
            while (queue.isNotEmpty()) {
                val current = queue.removeLast()
                val workRequestSpecs = current.j
                // A spec counts when the collection reached through b.j.h is non-empty. For
                // example, a continuation of three specs where only one has a non-empty collection
                // adds 1.
                contentUriWorkersToEnqueue += workRequestSpecs.count {
                    (it as E2.t_2).b.j.h.isNotEmpty()
                }
            }

            // With nothing new to add, the limit cannot be crossed, so the database is never
            // queried.
            if (contentUriWorkersToEnqueue == 0) {
                return
            }

            // Count the already enqueued, unfinished workers that have content uri triggers.
            val workSpecDao = workDatabase.l()
            // The query takes no bind arguments, hence the 0. Rows in states 2, 3 and 5 are left
            // out, and so are rows whose content_uri_triggers has length 0.
            val query = RoomSQLiteQuery.acquire(
                "Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)",
                0
            )
            val database = workSpecDao.a
            // Room's check that the call is not made from inside a suspending transaction; the
            // query below blocks the calling thread.
            database.assertNotSuspendingTransaction()
            val cursor = DBUtil.query(database, query, false, null)
            var contentUriWorkersCount = 0
            // An empty cursor leaves the stored count at 0. The finally block closes the cursor
            // and releases the query even when reading the column throws, so neither is left open
            // on failure.
            try {
                if (cursor.moveToFirst()) {
                    contentUriWorkersCount = cursor.getInt(0)
                }
            } finally {
                cursor.close()
                query.release()
            }

            // The limit is inclusive. With configuration.i = 8 and 6 stored, adding 2 gives 8 and
            // passes, while adding 3 gives 9 and throws.
            if (contentUriWorkersToEnqueue + contentUriWorkersCount <= configuration.i) {
                // All good.
                return
            }

            // Not good, report the problem and refuse the input.
            val message = "Too many workers with contentUriTriggers are enqueued:\n" +
                    "contentUriTrigger workers limit: ${configuration.i};\n" +
                    "already enqueued count: $contentUriWorkersCount;\n" +
                    "current enqueue operation count: $contentUriWorkersToEnqueue.\n" +
                    "To address this issue you can: \n" +
                    "1. enqueue less workers or batch some of workers with content uri triggers together;\n" +
                    "2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\n" +
                    "Please beware that workers with content uri triggers immediately occupy slots in " +
                    "JobScheduler so no updates to content uris are missed."
            // The message repeats all three numbers so the caller can see which side pushed the
            // total over.
            throw IllegalArgumentException(message)
        }

        /**
         * Returns false when k.d is null or its c() yields no bounds. Otherwise the point built
         * from k.j(isSymmetric) is tested against camPos with inclusive ranges: x against fields
         * a..c and y against b..d. With a=0, b=0, c=100, d=50, the corner point (100, 50) still
         * counts as inside.
         */
        fun isLocationInBounds(k: K_2, isSymmetric: Boolean): Boolean {
            val bitmapDescriptor = k.d ?: return false
            val bounds: R0.p_2 = bitmapDescriptor.c() ?: return false

            val camPos = h4.a_2.Q(bounds)

            val d = k.j(isSymmetric)
            val x = D0.c_2.d(d)
            val y = D0.c_2.e(d)

            return x in camPos.a..camPos.c && y in camPos.b..camPos.d
        }

        fun buildWithBlock(block: f4.e_2): h_2 {
            val jsonBuilder = h_2()
            // The builder is passed twice to a.a_2.m, together with block, and the result is
            // stored in its d field before the builder is returned.
            jsonBuilder.d = a.a_2.m(jsonBuilder, block, jsonBuilder)
            return jsonBuilder
        }

        fun wrapWithCallback(block: f4.e_2, callback: f4.c_2): H0_2 {
            val wrapped = g_2(block, 9)
            v0.m_2.a
            return H0_2(10, wrapped, callback)
        }

        // Shifts a text range to account for the removal of another range.
        fun adjustRangeForDeletion(range: Long, removed: Long): Long {
            // Only start and end change; removed is read through x_2 each time and never altered.
            // There are five outcomes: covered, containing, partial overlap, removed before, and
            // removed after, which leaves the range unchanged.
            var start = x_2.e(range)
            var end = x_2.d(range)
            // The ranges overlap when each begins before the other ends. Ranges that only touch,
            // such as removed [2, 5) next to range [5, 9), fail this test and take the shift
            // branch below.
            if (x_2.e(removed) < x_2.d(range) && x_2.e(range) < x_2.d(removed)) {
                // The removed range covers the whole range, so both ends collapse onto the removed
                // start and the result is empty.
                if (x_2.e(removed) <= x_2.e(range) && x_2.d(range) <= x_2.d(removed)) {
                    start = x_2.e(removed)
                    end = start
                } else if (x_2.e(range) <= x_2.e(removed) && x_2.d(removed) <= x_2.d(range)) {
                    end -= x_2.c(removed)
                } else {
                    // Partial overlap. When the removed range starts after start, only the tail is
                    // cut, and end stops at the removed start. Otherwise the head is cut: start
                    // moves to the removed start and end moves back by x_2.c(removed), so range
                    // [5, 10) with removed [3, 7) and x_2.c = 4 becomes [3, 6).
                    val removedStart = x_2.e(removed)
                    if (start >= x_2.d(removed) || removedStart > start) {
                        end = x_2.e(removed)
                    } else {
                        start = x_2.e(removed)
                        end -= x_2.c(removed)
                    }
                }
            } else if (end > x_2.e(removed)) {
                start -= x_2.c(removed)
                end -= x_2.c(removed)
            }
            // D_2.h packs the adjusted start and end back into a single Long, the same form as the
            // inputs.
            return D_2.h(start, end)
        }

        /**
         * Checks that the device can supply the cameras the selector asks for. It declares B_2
         * because every IllegalArgumentException inside the second try is turned into one. A
         * selector whose c() returns null or throws IllegalStateException skips the check with a
         * log and no exception.
         */
        @Throws(B_2::class)
        public fun checkCameraLensFacing(
            context: Context, cameraSource: N2.c_2, input: y.m_2?,
        ) {
            var lensFacingInteger: Int? = null
            // A null input means there is no selector at all, which differs from a selector
            // without lens info: lensFacingInteger stays null and both lens checks below run.
            if (input != null) {
                try {
                    lensFacingInteger = input.c()
                    if (lensFacingInteger == null) {
                        a.a_2.Q(TAG_CAMERA_VALIDATOR,
                            "No lens facing info in the availableCamerasSelector, " +
                                "don't verify the camera lens facing.")
                        return
                    }
                } catch (e: IllegalStateException) {
                    a.a_2.p(TAG_CAMERA_VALIDATOR,
                        "Cannot get lens facing from the availableCamerasSelector don't" +
                            " verify the camera lens facing.",
                        e)
                    return
                }
            }
            a.a_2.n(TAG_CAMERA_VALIDATOR,
                "Verifying camera lens facing on ${Build.DEVICE},"
                    + " lensFacingInteger: $lensFacingInteger")

            val packageManager: PackageManager = context.packageManager

            // Each check runs only when the device reports the matching camera feature, so a
            // device without the front camera feature never fails on a missing front camera.
            try {
                // Lens facing 1 is the back camera.
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                    (input == null || lensFacingInteger == 1)) {
                    // Make sure the camera library has found a back camera.
                    val iterator = y.m_2.c.b(cameraSource.f()).iterator()
                    if (!iterator.hasNext()) {
                        throw IllegalArgumentException("No available camera can be found")
                    }
                    iterator.next()
                }

                // Lens facing 0 is the front camera.
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) &&
                    (input == null || lensFacingInteger == 0)) {
                    // Same as above
                    val iterator = y.m_2.b.b(cameraSource.f()).iterator()
                    if (!iterator.hasNext()) {
                        throw IllegalArgumentException("No available camera can be found")
                    }
                    iterator.next()
                }
            } catch (e: IllegalArgumentException) {
                a.a_2.o(TAG_CAMERA_VALIDATOR,
                    "Camera LensFacing verification failed, existing cameras: " + cameraSource.f())
                throw B_2("Expected camera missing from device.", e)
            }
        }

        /**
         * A single tag shared by all the log calls in checkCameraLensFacing.
         */
        private const val TAG_CAMERA_VALIDATOR: String = "CameraValidator"

        // Binary search for the interval whose start index is the last one not above the given index.
        fun findIntervalIndex(index: Int, intervals: o0.f_2): Int {
            // Precondition: the a values of the first intervals.c entries rise in order. An empty
            // list makes high -1, skips the loop and returns 0. An index below every start also
            // ends at 0.
            var high = intervals.c - 1
            var low = 0
            // Trace with starts [0, 5, 12] and index 7: mid 1 has start 5 < 7, so low becomes 2,
            // but the start 12 at position 2 is above 7, so low falls back to mid and 1 is
            // returned. With index 12, the same step moves low to 2, 12 >= 12 keeps looping, and
            // the loop exits with 2.
            while (low < high) {
                val mid = (high - low) / 2 + low
                val content = intervals.a
                val midStart = (content[mid] as a0.f_2).a
                if (midStart != index) {
                    if (midStart >= index) {
                        high = mid - 1
                        continue
                    }
                    low = mid + 1
                    // Here mid + 1 never passes high, so this read stays inside the list. When the
                    // next start is still at or below index, the search continues to the right;
                    // otherwise mid is the answer.
                    if (index >= (content[low] as a0.f_2).a) {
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
            node: b5.g_2,
            byteStringOffset: Int,
            byteStrings: ArrayList<*>,
            fromIndex: Int,
            toIndex: Int,
            indexes: ArrayList<*>
        ) {
            // Preconditions: a non-empty range [fromIndex, toIndex) of byte strings, each at least
            // byteStringOffset long. Strings with the same byte at an offset must sit next to each
            // other, because branches are cut from consecutive runs. indexes[i] is the value
            // stored when the string at i is matched.
            var from = fromIndex
            var offset = byteStringOffset
            require(from < toIndex)
            for (index in from until toIndex) {
                require((byteStrings[index] as b5.j_2).d() >= offset)
            }
            var first = byteStrings[from] as b5.j_2
            val last = byteStrings[toIndex - 1] as b5.j_2
            val prefixIndex: Int
            // A string that ends exactly at this offset is a match for the node itself. Its index
            // becomes prefixIndex (otherwise -1) and it leaves the range, so only longer strings
            // are split by byte.
            if (offset == first.d()) {
                prefixIndex = (indexes[from] as Number).toInt()
                from++
                first = byteStrings[from] as b5.j_2
            } else {
                prefixIndex = -1
            }
            // If first and last differ in their byte at offset, the range must branch here. Equal
            // bytes mean the remaining strings share at least that byte, and a scan node is
            // written.
            if (first.i(offset) != last.i(offset)) {
                // Select node: one branch per distinct byte at this offset.
                var selectChoiceCount = 1
                for (index in from + 1 until toIndex) {
                    if ((byteStrings[index - 1] as b5.j_2).i(offset) != (byteStrings[index] as b5.j_2).i(offset)) {
                        selectChoiceCount++
                    }
                }
                // This is where the node's children start: what node already holds (node.b / 4),
                // plus nodeOffset, plus two header values, plus one byte and one target per
                // choice. Strings "ab", "ac" and "b" at offset 0 give two choices, a and b, so
                // this is node.b / 4 + nodeOffset + 6.
                val childNodesOffset = node.b / 4L + nodeOffset + 2 + selectChoiceCount * 2
                node.d0(selectChoiceCount)
                node.d0(prefixIndex)
                // Each distinct byte is written once, masked to 0..255 so that negative bytes are
                // stored as their unsigned value.
                for (index in from until toIndex) {
                    val rangeByte = (byteStrings[index] as b5.j_2).i(offset)
                    if (index == from || rangeByte != (byteStrings[index - 1] as b5.j_2).i(offset)) {
                        node.d0(rangeByte.toInt() and 0xff)
                    }
                }
                val childNodes = b5.g_2()
                var rangeStart = from
                while (rangeStart < toIndex) {
                    val rangeByte = (byteStrings[rangeStart] as b5.j_2).i(offset)
                    var rangeEnd = toIndex
                    for (index in rangeStart + 1 until toIndex) {
                        if (rangeByte != (byteStrings[index] as b5.j_2).i(offset)) {
                            rangeEnd = index
                            break
                        }
                    }
                    // A run of one string that ends right after this byte stores its index
                    // directly. Any other run gets a negated child position and a child built
                    // recursively at offset + 1. In the example, "b" stores its index, while "ab"
                    // and "ac" share a child.
                    if (rangeStart + 1 == rangeEnd && offset + 1 == (byteStrings[rangeStart] as b5.j_2).d()) {
                        node.d0((indexes[rangeStart] as Number).toInt())
                    } else {
                        // This is evaluated before the recursive call, so the child's position is
                        // wherever childNodes ends at that moment, counted from childNodesOffset.
                        node.d0((childNodes.b / 4L + childNodesOffset).toInt() * -1)
                        buildTrie(childNodesOffset, childNodes, offset + 1, byteStrings, rangeStart, rangeEnd, indexes)
                    }
                    rangeStart = rangeEnd
                }
                // Children are appended only after every branch value, which is the layout
                // childNodesOffset assumed.
                node.Z(childNodes)
            } else {
                // Scan node: the shared prefix of the first and last byte string.
                val min = Math.min(first.d(), last.d())
                var prefixLength = 0
                var index = offset
                while (index < min && first.i(index) == last.i(index)) {
                    prefixLength++
                    index++
                }
                // Two header values, prefixLength bytes and one target follow. For "abc" and "abd"
                // at offset 0, the prefix is "ab", so prefixLength is 2 and the header starts with
                // -2. The child then branches on c and d at offset 2.
                val childNodesOffset = node.b / 4L + nodeOffset + 2 + prefixLength + 1L
                // The count is written negative, which tells a scan node apart from a select node,
                // whose choice count is positive.
                node.d0(-prefixLength)
                node.d0(prefixIndex)
                val end = prefixLength + offset
                while (offset < end) {
                    node.d0(first.i(offset).toInt() and 0xff)
                    offset++
                }
                // When one string is left, it must end exactly where the prefix ends, and check
                // enforces this with IllegalStateException. Otherwise the rest of the range
                // continues in a child node at offset end.
                if (from + 1 == toIndex) {
                    check(end == (byteStrings[from] as b5.j_2).d())
                    node.d0((indexes[from] as Number).toInt())
                } else {
                    val childNodes = b5.g_2()
                    node.d0((childNodes.b / 4L + childNodesOffset).toInt() * -1)
                    buildTrie(childNodesOffset, childNodes, end, byteStrings, from, toIndex, indexes)
                    node.Z(childNodes)
                }
            }
        }

        /**
         * Maps every surface size into the sensor rect and intersects the results into one
         * viewport. That viewport can then be cut to the aspect ratio, with mirroring and rotation
         * applied, and is mapped back into each surface's own coordinates. The returned map has
         * one Rect per key of surfaceSizes.
         */
        fun computeCropRects(
            sensorRect: Rect,
            mirrored: Boolean,
            aspectRatio: Rational?,
            rotationDegrees: Int,
            scaleType: Int,
            layoutDirection: Int,
            surfaceSizes: HashMap<*, *>
        ): HashMap<e0_2, Rect> {
            // A zero-width or zero-height sensor rect would leave the fit matrices with nothing to
            // fit into, so it is refused up front.
            requireWithMessage(
                sensorRect.width() > 0 && sensorRect.height() > 0,
                "Cannot compute viewport crop rects zero sized sensor rect."
            )
            val sensorRectF = RectF(sensorRect)
            val matrices = HashMap<e0_2, Matrix>()
            var viewPortRect = RectF(sensorRect)
            // Each surface is scaled to fit centred in the sensor, and intersecting all the mapped
            // rects keeps only the area every surface covers. RectF.intersect leaves viewPortRect
            // unchanged when there is no overlap.
            for (entry in surfaceSizes.entries) {
                val matrix = Matrix()
                val surfaceRect = RectF(
                    0.0f, 0.0f,
                    (entry.value as A.i).a.width.toFloat(),
                    (entry.value as A.i).a.height.toFloat()
                )
                matrix.setRectToRect(surfaceRect, sensorRectF, Matrix.ScaleToFit.CENTER)
                matrices[entry.key as e0_2] = matrix
                val mappedRect = RectF()
                matrix.mapRect(mappedRect, surfaceRect)
                viewPortRect.intersect(mappedRect)
            }
            // Swap the aspect ratio for rotations of 90 and 270 degrees.
            val rotatedRatio: Rational?
            if (rotationDegrees != 90 && rotationDegrees != 270) {
                rotatedRatio = Rational(aspectRatio!!.numerator, aspectRatio.denominator)
            } else if (aspectRatio == null) {
                rotatedRatio = aspectRatio
            } else {
                rotatedRatio = Rational(aspectRatio.denominator, aspectRatio.numerator)
            }
            // Scale type 3 skips the ratio crop and keeps the plain intersection. Types 0, 1 and 2
            // place the ratio rect at the start, centre or end of the viewport, and any other
            // value throws.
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
                // Example: a 4000 x 3000 viewport with ratio 1:1 and type 1 gives a 3000 x 3000
                // crop spanning x 500 to 3500.
                matrix.mapRect(cropRect, ratioRect)
                // layoutDirection 1 inverts the mirrored flag, so a mirrored input in that
                // direction is handled as unmirrored.
                val isMirrored = (layoutDirection == 1) xor mirrored
                if ((rotationDegrees == 0 && !isMirrored) || (rotationDegrees == 90 && isMirrored)) {
                    viewPortRect = cropRect
                } else if ((rotationDegrees == 0 && isMirrored) || (rotationDegrees == 270 && !isMirrored)) {
                    // Flips horizontally about the viewport centre. With the viewport at x 0..4000
                    // (centre 2000) and a crop at 0..3000, the flipped crop spans 1000..4000.
                    val centerX = viewPortRect.centerX()
                    val doubleCenterX = centerX + centerX
                    viewPortRect = RectF(doubleCenterX - cropRect.right, cropRect.top, doubleCenterX - cropRect.left, cropRect.bottom)
                } else if ((rotationDegrees == 90 && !isMirrored) || (rotationDegrees == 180 && isMirrored)) {
                    // The same flip about the horizontal centre line, swapping the top and bottom
                    // distances.
                    val centerY = viewPortRect.centerY()
                    val doubleCenterY = centerY + centerY
                    viewPortRect = RectF(cropRect.left, doubleCenterY - cropRect.bottom, cropRect.right, doubleCenterY - cropRect.top)
                } else {
                    // Flips on both axes. A rotation other than 0, 90, 180 or 270 reaches this
                    // test and throws.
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
            // Each surface's crop is the viewport mapped through the inverse of that surface's fit
            // matrix, rounded to whole pixels. mappedRect and inverse are reused across surfaces,
            // while each result gets a new Rect.
            val cropRects = HashMap<e0_2, Rect>()
            val mappedRect = RectF()
            val inverse = Matrix()
            for ((key, value) in matrices) {
                value.invert(inverse)
                inverse.mapRect(mappedRect, viewPortRect)
                val rect = Rect()
                mappedRect.round(rect)
                cropRects[key] = rect
            }
            return cropRects
        }

        /**
         * Returns PERMISSION_DENIED, -2 or PERMISSION_GRANTED. The plain permission check runs
         * first. The app-op mode is consulted only when that check passes and A1.f_2.d finds an op
         * for the permission; a permission without an op is granted on the plain check alone.
         */
        fun Context.checkPermissionWithAppOps(permission: String): Int {
            val pid = android.os.Process.myPid()
            val uid = android.os.Process.myUid()

            var pkgName: String? = packageName
            if (checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED)
                return PackageManager.PERMISSION_DENIED

            val op = A1.f_2.d(permission) ?: return PackageManager.PERMISSION_GRANTED

            // Without a package name, the first package listed for the uid is used; no packages at
            // all counts as denied.
            if (pkgName == null) {
                val pkgs = packageManager.getPackagesForUid(uid)
                if (pkgs == null || pkgs.isEmpty()) return PackageManager.PERMISSION_DENIED
                pkgName = pkgs[0]
            }

            // uid was read from myUid above, so this branch depends on whether pkgName is still
            // the context's own package name. In that case the mode is checked for the calling uid
            // first and, only if that is allowed, again for this uid with A1.g_2.b(this). Other
            // package names go through A1.f_2.c instead.
            val op_mode = if (android.os.Process.myUid() == uid && pkgName == packageName) {
                val appOpsManager = A1.g_2.c(this)
                var effectiveMode = A1.g_2.a(
                    appOpsManager, op, Binder.getCallingUid(), pkgName
                )
                if (effectiveMode == AppOpsManager.MODE_ALLOWED)
                    effectiveMode = A1.g_2.a(
                        appOpsManager, op, uid, A1.g_2.b(this)
                    )
                effectiveMode
            } else A1.f_2.c(
                A1.f_2.a(
                    this, AppOpsManager::class.java
                ), op, pkgName
            )
            // -2: denied by app op
            return if (op_mode != AppOpsManager.MODE_ALLOWED) -2
            else PackageManager.PERMISSION_GRANTED
        }

        /**
         * Builds a destination from the l2.i navigator of builder.g under the given route and
         * copies each argument into the destination's f map, keyed by name, so a repeated name
         * keeps its last value. The destination is then appended to builder.i.
         */
        fun addComposableDestination(
            builder: k2.y_2,
            route: String,
            arguments: List<k2.e_2>?,
            content: u0.a_2,
            defaults: Int
        ) {
            // Bit 2 of the defaults mask means no arguments were passed.
            val args: List<k2.e_2> = if ((defaults and 2) != 0) emptyList() else arguments!!
            val navigatorProvider = builder.g
            val navigator = navigatorProvider.b(W4.l_2.w(l2.i::class.java)) as l2.i
            val destination = l2.h_2(navigator, content)
            destination.g(route)
            for (argument in args) {
                val argumentName = argument.a
                val navArgument = argument.b
                destination.f.put(argumentName, navArgument)
            }
            // These four fields are set to null on every destination this function builds.
            destination.k = null
            destination.l = null
            destination.m = null
            destination.n = null
            builder.i.add(destination)
        }

        /**
         * Returns value in targetUnit. When one source unit converts to at least one target unit,
         * the value is multiplied, so 1.5 seconds to milliseconds gives 1500.0. When it converts
         * to 0, the target is coarser, so the value is divided by the number of source units in
         * one target instead: 1500 milliseconds to seconds gives 1.5, with no truncation.
         */
        fun convertDuration(value: Double, sourceUnit: p4.c_2, targetUnit: p4.c_2): Double {
            val targetTimeUnit = targetUnit.a
            val sourceTimeUnit = sourceUnit.a
            val convert = targetTimeUnit.convert(1L, sourceTimeUnit)
            if (convert > 0L) {
                return value * convert
            }
            return value / sourceTimeUnit.convert(1L, targetTimeUnit)
        }

        fun convertDurationUnit(value: Long, sourceUnit: p4.c_2, targetUnit: p4.c_2): Long {
            return targetUnit.a.convert(value, sourceUnit.a)
        }

        /**
         * Returns 0 unless the line is ellipsized, runs right to left and its right edge lies past
         * width. ellipsisWidth spans from the ellipsis start to the line's right edge, plus one
         * measured ellipsis character. Example: width 100, line right 120, ellipsis start 90 and
         * an ellipsis 10 wide give ellipsisWidth 40 and an offset of -20 - 60 = -80, or -20 - 30 =
         * -50 for centred paragraphs.
         */
        fun Layout.getEllipsisOffsetRight(lineIndex: Int, textPaint: Paint): Float {
            c1.t_2.a
            var ellipsisOffset = 0.0f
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

                ellipsisOffset =
                    if (paragraphAlignment == Layout.Alignment.ALIGN_CENTER) {
                        (width - getLineRight(lineIndex)) - (width - ellipsisWidth) / 2.0f
                    } else {
                        (width - getLineRight(lineIndex)) - (width - ellipsisWidth)
                    }
            }
            return ellipsisOffset
        }

        /**
         * The left-to-right counterpart, for lines that start left of 0. Example: line left -20,
         * ellipsis start at 50 and an ellipsis 10 wide give ellipsisWidth 70 + 10 = 80. With width
         * 100 the offset is 20 + 20 = 40, or 20 + 10 = 30 when centred.
         */
        fun Layout.getEllipsisOffsetLeft(lineIndex: Int, textPaint: Paint): Float {
            c1.t_2.a
            var ellipsisOffset = 0.0f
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

        /**
         * Both branches pass the same four values read from constraints to D_2.a. Orientation 1
         * swaps the j/h pair with the i/g pair.
         */
        fun rotateDimensions(
            orientation: Int,
            constraints: Long
        ): Long {
            // The order of the bounds depends on the orientation.
            return if (orientation == 1)
                D_2.a(
                    n1.a_2.j(constraints),
                    n1.a_2.h(constraints),
                    n1.a_2.i(constraints),
                    n1.a_2.g(constraints)
                )
            else D_2.a(
                n1.a_2.i(constraints),
                n1.a_2.g(constraints),
                n1.a_2.j(constraints),
                n1.a_2.h(constraints)
            )
        }

    }

    /**
     * These abstract members need a subclass, while the companion functions above are called
     * without any instance. Each compareAndSet method takes the target, an expected value and an
     * update, and returns the Boolean its implementation gives.
     */
    abstract fun setNextWaiter(waiter: s1.f_2?, next: s1.f_2?)

    abstract fun setWaiterThread(waiter: s1.f_2?, thread: Thread?)

    abstract fun compareAndSetListeners(future: s1.g_2?, expect: s1.c_2?, update: s1.c_2?): Boolean

    abstract fun compareAndSetValue(future: s1.g_2?, expect: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(future: s1.g_2?, expect: s1.f_2?, update: s1.f_2?): Boolean

    abstract fun selectEntries(items: List<*>?, key: String?): List<*>?

    abstract fun matches(item: S0.h_2?): Boolean

    abstract fun extractValue(item: S0.h_2?): Any?
}

/**
 * Composes a vertical list from content and state, and can skip the body when the inputs are
 * unchanged. Values built from state and content are kept in composer slots and rebuilt only when
 * their keys change. On exit, the composer's scope, if present, receives a lambda holding every
 * argument and both changed words.
 */
fun renderSlider(
    modifier: y0.l_2,
    state: Y.A_2,
    contentPadding: O_2,
    reverseLayout: Boolean,
    flingBehavior: s_2,
    userScrollEnabled: Boolean,
    beyondBoundsItemCount: Int,
    horizontalAlignment: y0.b_2,
    verticalArrangement: X.g_2,
    verticalAlignment: y0.c_2?,
    horizontalArrangement: X.e_2?,
    content: f4.c_2,
    composer: m0.p_2,
    changed: Int,
    changed1: Int
) {
    composer.a0(620764179)
    // Changed-flags for each parameter, packed in slots of bits.
    var dirty: Int
    // Each parameter gets a three-bit slot in dirty. A slot that is zero in changed is filled with
    // 4 or 2, depending on composer.g or composer.h of that argument; a non-zero slot is kept from
    // changed. For modifier, with changed = 0 and composer.g true, dirty becomes 4.
    if ((changed and 0xe) == 0) {
        dirty = (if (composer.g(modifier)) 4 else 2) or changed
    } else {
        dirty = changed
    }
    if ((changed and 0x70) == 0) {
        dirty = dirty or (if (composer.g(state)) 32 else 16)
    }
    if ((changed and 0x380) == 0) {
        dirty = dirty or (if (composer.g(contentPadding)) 256 else 128)
    }
    if ((changed and 0x1c00) == 0) {
        dirty = dirty or (if (composer.h(reverseLayout)) 2048 else 1024)
    }
    if ((0xe000 and changed) == 0) {
        // This slot is filled from the constant true, not from any parameter.
        dirty = dirty or (if (composer.h(true)) 16384 else 8192)
    }
    if ((0x70000 and changed) == 0) {
        dirty = dirty or (if (composer.g(flingBehavior)) 131072 else 65536)
    }
    // The bits 0xc00000 are set unconditionally, without consulting changed or the composer, for
    // the slot after userScrollEnabled.
    var dirty2 = (if ((0x380000 and changed) == 0) dirty or (if (composer.h(userScrollEnabled)) 1048576 else 524288) else dirty) or 0xc00000
    if ((0xe000000 and changed) == 0) {
        dirty2 = dirty2 or (if (composer.g(horizontalAlignment)) 67108864 else 33554432)
    }
    val dirty3 = if ((changed and 0x70000000) == 0) dirty2 or (if (composer.g(verticalArrangement)) 536870912 else 268435456) else dirty2
    // The second word always gets the fixed bits 0x36 in its first two slots; only content's slot
    // is checked, through composer.i.
    val dirty4 = changed1 or 0x36
    val dirty5 = if ((changed1 and 0x380) == 0) dirty4 or (if (composer.i(content)) 256 else 128) else dirty4
    var beyondBoundsCount = beyondBoundsItemCount
    val verticalAlignmentOut: y0.c_2?
    val horizontalArrangementOut: X.e_2?
    if ((dirty3 and 0x5b6db6db) == 306783378 && (dirty5 and 0x2db) == 146 && composer.G()) {
        composer.U()
        verticalAlignmentOut = verticalAlignment
        horizontalArrangementOut = horizontalArrangement
    } else {
        composer.Z(-343736148)
        val latestContent: T_2 = m0.q_2.Q(content, composer)
        composer.Z(1157296644)
        val stateChanged = composer.g(state)
        var itemProviderCache = composer.P()
        val empty: m0.O_2 = m0.l_2.a
        // The value read by composer.P() is reused unless state changed or the slot holds the
        // m0.l_2.a sentinel. In that case a new provider is built from the latest content and
        // state and stored with composer.l0. The same pattern recurs below with other keys.
        if (stateChanged || itemProviderCache === empty) {
            val intervals = Y.b_2()
            intervals.a = m0.q_2.L(Int.MAX_VALUE)
            intervals.b = m0.q_2.L(Int.MAX_VALUE)
            val contentLambda = Y.l_2(latestContent, 0)
            val policy = m0.O_2.d
            F0_2.a
            val stateClass = M0_2::class.java
            val derivedContent = m0.B_2(contentLambda, policy)
            val itemsLambda = O4.e_2(derivedContent, state, intervals, 4)
            val derivedItems = m0.B_2(itemsLambda, policy)
            itemProviderCache = Y.k_2(0, 0, stateClass, derivedItems, "value", "getValue()Ljava/lang/Object;")
            composer.l0(itemProviderCache)
        }
        composer.t(false)
        val itemProvider = itemProviderCache as j_2
        composer.t(false)
        composer.Z(596174919)
        val vertical: Any = true
        composer.Z(511388516)
        val semanticsChanged = composer.g(state) or composer.g(vertical)
        var semanticsCache = composer.P()
        if (semanticsChanged || semanticsCache === empty) {
            semanticsCache = Y.c_2(state)
            composer.l0(semanticsCache)
        }
        composer.t(false)
        val semanticState = semanticsCache as app.dispatch.D_2
        composer.t(false)
        composer.Z(773894976)
        composer.Z(-492369756)
        var scopeCache = composer.P()
        // This slot is rebuilt only when it holds the sentinel, never because an argument changed,
        // so the same scope holder stays as long as the slot does.
        if (scopeCache === empty) {
            val context: v4.d_2 = m0.q_2.A(composer)
            val scopeHolder = m0.x_2(context)
            composer.l0(scopeHolder)
            scopeCache = scopeHolder
        }
        composer.t(false)
        val coroutineScope: q4.x_2 = (scopeCache as m0.x_2).a
        composer.t(false)
        // Reassigned on every pass that runs the body, from the scope kept in the slot.
        state.x = coroutineScope
        composer.Z(183156450)
        val keys = arrayOf<Any?>(state, contentPadding, reverseLayout, vertical, horizontalAlignment, null, null, verticalArrangement)
        composer.Z(-568225417)
        var keysChanged = false
        // Uses plain or instead of ||, so composer.g is called for all eight keys even after one
        // reports a change. The two nulls and the constant vertical are compared like the rest.
        for (index in 0 until 8) {
            keysChanged = keysChanged or composer.g(keys[index])
        }
        var measurePolicyCache = composer.P()
        if (keysChanged || measurePolicyCache === empty) {
            measurePolicyCache = Y.p_2(state, contentPadding, reverseLayout, itemProvider, verticalArrangement, null, 0, horizontalAlignment, null)
            composer.l0(measurePolicyCache)
        }
        composer.t(false)
        val measurePolicy = measurePolicyCache as f4.e_2
        composer.t(false)
        val overscrollEffect: s0_2 = U.T_2.h(composer)
        val orientation = f0_2.Vertical
        // modifier is chained with state.n and state.o before a.a_2.F adds the item provider,
        // semantics, orientation and scroll flags; C_2.b is appended last.
        val layoutModifier = a.a_2.F(
            modifier.e(state.n).e(state.o), itemProvider, semanticState, orientation,
            userScrollEnabled, reverseLayout, composer
        ).e(C_2.b)
        composer.Z(-1877443446)
        val zero: Any = 0
        composer.Z(511388516)
        val stateChangedAgain = composer.g(state)
        val beyondBoundsChanged = composer.g(zero) or stateChangedAgain
        var beyondBoundsCache = composer.P()
        if (beyondBoundsChanged || beyondBoundsCache === empty) {
            beyondBoundsCache = Y.d_2(state, 0)
            composer.l0(beyondBoundsCache)
        }
        composer.t(false)
        val beyondBoundsState = beyondBoundsCache as Y.d_2
        composer.t(false)
        val layoutDirectionLocal: N0_2 = l0_2.k
        val layoutDirection = composer.m(layoutDirectionLocal) as n1.l_2
        val lazyModifier = C.j_2.w(
            layoutModifier, beyondBoundsState, state.q, reverseLayout, layoutDirection,
            orientation, userScrollEnabled, composer
        ).e(overscrollEffect.d())
        composer.m(layoutDirectionLocal)
        // The scroll wrapper receives !reverseLayout, the opposite of the flag passed to the
        // earlier modifiers.
        D_2.f(
            itemProvider,
            androidx.compose.foundation.gestures.a_2.b(
                lazyModifier, state, orientation, overscrollEffect, userScrollEnabled,
                !reverseLayout, flingBehavior, state.e
            ),
            state.w, measurePolicy, composer, 0
        )
        // On this path, the lambda below captures 0 and two nulls in place of
        // beyondBoundsItemCount, verticalAlignment and horizontalArrangement. Only the skip path
        // forwards the caller's values.
        beyondBoundsCount = 0
        verticalAlignmentOut = null
        horizontalArrangementOut = null
    }
    // The captured changed and changed1 are the caller's original words, not the computed dirty
    // words.
    val scope: i0? = composer.x()
    if (scope != null) {
        scope.d = Y.m_2(
            modifier, state, contentPadding, reverseLayout, flingBehavior, userScrollEnabled,
            beyondBoundsCount, horizontalAlignment, verticalArrangement, verticalAlignmentOut,
            horizontalArrangementOut, content, changed, changed1
        )
    }
}

/**
 * Keeps a gesture observer in a composer slot keyed on checked and colors, then hands colors,
 * checked, modifier and that observer to T2.a_2.g.
 */
fun renderToggle(
    checked: Boolean,
    modifier: m1.f_2,
    colors: K_2,
    composer: m0.p_2,
    intIndex: Int
) {
    composer.a0(-1344558920)
    val checkedKey: Any = checked
    composer.Z(511388516)
    val keysChanged = composer.g(checkedKey) or composer.g(colors)
    var observerCache = composer.P()
    // J_2 is rebuilt when checked or colors changes, or when the slot holds the sentinel;
    // otherwise the stored observer is reused.
    if (keysChanged || observerCache === m0.l_2.a) {
        observerCache = J_2(colors, checked)
        composer.l0(observerCache)
    }
    composer.t(false)
    val gestureObserver = observerCache as e0.f0_2

    // The last argument shifts intIndex left by 3, moving its bits 1 to 6 into bits 4 to 9, which
    // the 0x3f0 mask keeps. intIndex 6 gives 48, and 0x7f gives 0x3f0.
    T2.a_2.g(
        L_2(colors, checked),
        checked,
        modifier,
        x_2.f(colors.k().b),
        O0.C_2.a(i.b, gestureObserver, M_2(gestureObserver, null)),
        composer,
        (intIndex shl 3) and 0x3f0
    )
    val scope: i0? = composer.x()
    if (scope != null) {
        // g0.d_2 receives all four arguments and is stored in the scope's d field.
        scope.d = g0.d_2(checked, modifier, colors, intIndex)
    }
}

