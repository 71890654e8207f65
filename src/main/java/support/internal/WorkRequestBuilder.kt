/*
 * Serves three unrelated jobs from one class whose untyped fields are reinterpreted per use. Built
 * from a worker class, it accumulates a work spec under a random id; build() turns that spec into
 * a request and then moves the builder to a fresh id. Built from a cache and an entry,
 * openOutputStream opens the entry's first file for writing. getSupportedSizes and the static
 * helpers list, group and cull camera output sizes by aspect ratio and target size. A method
 * called on an instance made the other way fails at its casts.
 */
package support.internal

import A.U_2
import A.u_2
import A.z0_2
import B.b_2
import B.c_2
import E2.d_2
import E2.g_2
import E2.t_2
import N2.o_2
import app.support.a_2
import android.util.Pair
import android.util.Rational
import android.util.Size
import com.amap.api.col._3nsl.F5
import com.amap.api.col._3nsl.H5
import com.amap.api.col._3nsl.I5
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

class WorkRequestBuilder {
    // The fields hold different types depending on which constructor was used.
    var workId: Any? = null
    var workSpec: Any? = null
    var container: Any? = null
    var idleMode: Boolean = false


    constructor(workerClass: Class<*>) {
        val uuid = UUID.randomUUID()
        workId = uuid
        workSpec = o_2(
            uuid.toString(), 0, workerClass.name, null, null, null, 0L, 0L, 0L, null, 0, 0, 0L, 0L, 0L, 0L,
            false, 0, 0, 0L, 0, 0, 8388602
        )
        container = mutableSetOf(workerClass.name)
    }

    constructor(cache: I5, entry: H5) {
        container = cache
        workId = entry
        // This holds one flag per value slot, cache.g of them. When entry.c is set, no flags are
        // tracked.
        workSpec = if (entry.c) null else BooleanArray(cache.g)
    }

    constructor()


    fun openOutputStream(): OutputStream {
        val cache = container as I5
        // The index is fixed at 0, so this only throws when cache.g is 0 or less.
        if (!(0 in 0 until cache.g)) throw IllegalArgumentException("Expected index 0 to be greater than 0 and less than the maximum value count of ${cache.g}")
        synchronized(cache) {
            val entry = workId as H5
            // Only the builder registered as the entry's d may open a stream; any other gets
            // IllegalStateException.
            if (entry.d !== this) throw IllegalStateException()
            if (!entry.c) (workSpec as BooleanArray)[0] = true
            val file = entry.d(0)
            return try {
                F5(this, FileOutputStream(file))
            } catch (e: FileNotFoundException) {
                cache.a.mkdirs()
                try { F5(this, FileOutputStream(file)) }
                catch (e2: FileNotFoundException) { I5.s }
            }
        }
    }


    companion object {
        @JvmStatic
        fun groupSizesByRatio(supportedSizes: ArrayList<Size>): HashMap<Rational, ArrayList<Size>> {
            val map = HashMap<Rational, ArrayList<Size>>()
            for (ratio in distinctAspectRatios(supportedSizes)) map[ratio] = ArrayList()
            for (size in supportedSizes) {
                // A size is added under every ratio that b_2.a matches, so it can appear in
                // several lists or in none.
                for (ratio in map.keys) {
                    if (b_2.a(size, ratio)) map[ratio]!!.add(size)
                }
            }
            return map
        }

        @JvmStatic
        fun distinctAspectRatios(supportedSizes: ArrayList<Size>): ArrayList<Rational> {
            val aspectRatios = ArrayList<Rational>()
            aspectRatios.add(b_2.a)
            aspectRatios.add(b_2.c)
            for (size in supportedSizes) {
                val ar = Rational(size.width, size.height)
                var add = !aspectRatios.contains(ar)
                for (i in aspectRatios) {
                    if (b_2.a(size, i)) add = false
                }
                if (add) aspectRatios.add(ar)
            }
            return aspectRatios
        }

        @JvmStatic
        fun cullLargerSizes(supportedSizes: MutableList<Size>, targetSize: Size, returnCulledSizes: Boolean) {
            val cullList = ArrayList<Size>()
            for (i in supportedSizes.indices) {
                val size = supportedSizes[i]
                // The scan runs from the front and stops at the first size within the target in
                // both dimensions; everything before it is culled. For example, [4000x3000,
                // 1920x1080, 640x480] with target 1920x1080 culls only 4000x3000.
                if (size.width <= targetSize.width && size.height <= targetSize.height) break
                cullList.add(0, size)
            }
            supportedSizes.removeAll(cullList)
            // Culled sizes are re-appended at the end in reverse order, giving [1920x1080,
            // 640x480, 4000x3000] in the example above.
            if (returnCulledSizes) supportedSizes.addAll(cullList)
        }

        @JvmStatic
        fun cullSmallerSizes(supportedSizes: MutableList<Size>, targetSize: Size, returnCulledSizes: Boolean) {
            val cullList = ArrayList<Size>()
            for (i in supportedSizes.indices.reversed()) {
                val size = supportedSizes[i]
                // The scan runs from the back and stops at the first size at least as large as the
                // target in both dimensions. add(0) keeps the culled sizes in their original
                // order.
                if (size.width >= targetSize.width && size.height >= targetSize.height) break
                cullList.add(0, size)
            }
            supportedSizes.removeAll(cullList)
            // The kept sizes are reversed. For example, [4000x3000, 1920x1080, 640x480] with
            // target 1280x720 becomes [1920x1080, 4000x3000], and 640x480 is appended when
            // requested.
            supportedSizes.reverse()
            if (returnCulledSizes) supportedSizes.addAll(cullList)
        }

        @JvmStatic
        fun targetAspectRatio(aspectRatioStrategy: Int, useDenominatorInRatio: Boolean): Rational? {
            // Strategy 0 picks b_2.a or b_2.b, and strategy 1 picks b_2.c or b_2.d, depending on
            // the flag. -1 gives null, and any other value is logged and also gives null.
            return when (aspectRatioStrategy) {
                0 -> if (useDenominatorInRatio) b_2.a else b_2.b
                1 -> if (useDenominatorInRatio) b_2.c else b_2.d
                -1 -> null
                else -> { a_2.o("SupportedOutputSizesCollector", "Undefined target aspect ratio: $aspectRatioStrategy"); null }
            }
        }
    }


    fun build(): t_2 {
        val spec = workSpec as o_2
        if (idleMode && spec.j.c) throw IllegalArgumentException("Cannot set backoff criteria on an idle mode job")
        val request = t_2(workId as UUID, spec, container as Set<String>)
        // A non-empty j.h, or any of j.d, j.b or j.c set, counts as a constraint.
        val hasConstraints = !((spec.j.h.isEmpty() && !spec.j.d && !spec.j.b && !spec.j.c))
        val cur = workSpec as o_2
        // For a spec with q set, any constraint or a positive g makes build() throw
        // IllegalArgumentException.
        if (cur.q) {
            require(!hasConstraints) { "Expedited jobs only support network and storage constraints" }
            require(cur.g <= 0L) { "Expedited jobs cannot be delayed" }
        }
        // The builder moves to a new id and a new spec object. A second build() therefore yields a
        // request with its own id, and edits through workSpec no longer reach the spec of the
        // request just returned.
        val newId = UUID.randomUUID()
        workId = newId
        val other = workSpec as o_2
        // Copy of the previous spec under the new id, with its input, output and constraints duplicated
        workSpec = o_2(
            newId.toString(), other.b, other.c, other.d, g_2(other.e), g_2(other.f), other.g, other.h, other.i,
            d_2(other.j), other.k, other.l, other.m, other.n, other.o, other.p, other.q, other.r_3, other.s,
            other.u, other.v, other.w, 524288
        )
        return request
    }


    fun getSupportedSizes(useCaseConfig: z0_2): ArrayList<Size> {
        val imageFormat = useCaseConfig.p()
        // Sizes listed under U_2.a0 for the config's image format take precedence. If there is no
        // list, no matching pair or no array, workId must be a u_2 whose k supplies the sizes.
        val formatSizesMap = (useCaseConfig as U_2).d(
            U_2.a0, null
        ) as List<Pair<Int, Array<Size>?>>?
        val sizes = formatSizesMap?.firstOrNull { pair -> pair.first == imageFormat }?.second?.asList()
            ?: (workId as u_2).k(imageFormat)
        val supportedSizes = ArrayList(sizes)
        supportedSizes.sortWith(c_2(true))
        // An empty result is logged but still returned.
        if (supportedSizes.isEmpty()) a_2.Q("SupportedOutputSizesCollector", "The retrieved supported resolutions from camera info internal is empty. Format is $imageFormat.")
        return supportedSizes
    }
}
