/*
 * Turns the SDK's route-calculation callbacks into at most one RouteResult on the producer channel
 * and then closes that channel. The completed flag, shared with RideRouteCalculator, lets only the
 * first success or failure callback act; later ones are ignored. Route points come from the path's
 * coordinate list. If that list is null or empty, the coordinates of each step are joined instead.
 * Every point is converted back from Gaode coordinates.
 */
package app.map

import app.geo.CoordConverter
import com.amap.api.navi.AMapNavi
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.ProducerScope

/**
 * Backs a dynamic-proxy AMapNaviListener; only the route-calculation callbacks
 * and the Object methods are handled, every other callback returns null.
 */
class RideRouteCallbackHandler(
    private val completed: AtomicBoolean,
    private val navi: AMapNavi,
    private val calculator: RideRouteCalculator,
    private val continuation: ProducerScope<RouteResult>,
) : InvocationHandler {
    /**
     * Because equals is identity-based and hashCode uses the identity hash, the proxy behaves like
     * a plain object when the SDK stores or removes it as a listener.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        when (method.name) {
            "onCalculateRouteSuccess" -> if (completed.compareAndSet(false, true)) {
                // The first argument is read as an int array of path ids. If it is absent or
                // empty, the first key of the SDK's path map is used instead.
                val ints = args?.getOrNull(0) as? IntArray
                val pathId = ints?.firstOrNull()
                    ?: try {
                        navi.naviPaths?.keys?.firstOrNull()
                    } catch (e: Exception) {
                        null
                    }
                // With no usable id, the flow closes without a result.
                if (pathId == null) {
                    "RideRouteCalculator: success callback has no path id, arg=${args?.firstOrNull()?.javaClass?.name}"
                    continuation.close()
                    return null
                }
                val path = try {
                    navi.naviPaths?.get(pathId)
                } catch (e: Exception) {
                    null
                }
                if (path == null) {
                    "RideRouteCalculator: naviPath is null for id=$pathId"
                    continuation.close()
                    return null
                }
                // Length and time are passed unchanged into distanceMeters and durationSecs.
                val distance = path.allLength
                val duration = path.allTime
                val collected = ArrayList<LatLngPoint>(256)
                // points aliases collected, so points added below appear in the result; it is
                // replaced only when the path has neither coordinates nor steps.
                var points: List<LatLngPoint> = collected
                try {
                    val coords = path.coordList
                    if (!coords.isNullOrEmpty()) {
                        for (p in coords) {
                            collected.add(CoordConverter.fromGaode(LatLngPoint(p.latitude, p.longitude)))
                        }
                    } else {
                        val steps = path.steps
                        if (steps == null) {
                            points = emptyList()
                        } else {
                            for (step in steps) {
                                // Steps without coordinates are skipped, not treated as an error.
                                val stepCoords = step.coords ?: continue
                                for (p in stepCoords) {
                                    collected.add(CoordConverter.fromGaode(LatLngPoint(p.latitude, p.longitude)))
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // points collected before the failure are kept
                }
                val result = RouteResult(distance, duration, points)
                "RideRouteCalculator: success dist=${distance}m dur=${duration}s points=${points.size}"
                // trySend does not suspend, and if the channel is already closed the result is
                // dropped. close then ends the flow for the collector.
                continuation.trySend(result)
                continuation.close()
            }
            "onCalculateRouteFailure" -> if (completed.compareAndSet(false, true)) {
                "RideRouteCalculator: failure code=${args?.firstOrNull()}"
                continuation.close()
            }
            "equals" -> return proxy === args?.getOrNull(0)
            "toString" -> return "RideRouteCalculatorListener"
            "hashCode" -> return System.identityHashCode(proxy)
        }
        // Every name not matched above also returns null, as do the two route callbacks after they
        // run.
        return null
    }
}
