/*
 * Computes a riding route between two points with the AMap navigation SDK and exposes it as a
 * callbackFlow of RouteResult. Both points are converted to Gaode coordinates before the request.
 * SDK callbacks reach RideRouteCallbackHandler through a dynamic-proxy listener, and the handler
 * sends the result and closes the flow. If the SDK instance cannot be obtained, or the calculation
 * does not start, the flow closes without emitting. The listener is removed once the flow closes.
 */
package app.map

import app.geo.CoordConverter
import android.content.Context
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.model.NaviLatLng
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class RideRouteCalculator(private val ctx: Context) {
    fun calculate(
        origin: LatLngPoint,
        destination: LatLngPoint,
    ): Flow<RouteResult> = callbackFlow {
        "RideRouteCalculator: request origin=${origin.latitude},${origin.longitude} destination=${destination.latitude},${destination.longitude}"
        val navi = try {
            AMapNavi.getInstance(ctx)
        } catch (e: Exception) {
            close()
            return@callbackFlow
        }

        // AMapNaviListener is implemented through a dynamic proxy
        val completed = AtomicBoolean(false)
        val listener = Proxy.newProxyInstance(
            AMapNaviListener::class.java.classLoader,
            arrayOf(AMapNaviListener::class.java),
            RideRouteCallbackHandler(completed, navi, this@RideRouteCalculator, this),
        ) as AMapNaviListener
        navi.addAMapNaviListener(listener)

        val origGaode = CoordConverter.toGaode(origin)
        val destGaode = CoordConverter.toGaode(destination)
        val started = try {
            navi.calculateRideRoute(NaviLatLng(origGaode.latitude, origGaode.longitude), NaviLatLng(destGaode.latitude, destGaode.longitude))
        } catch (e: Exception) {
            false
        }
        if (!started) {
            close()
        }

        // This keeps the producer open until the handler or a failed start closes it. It then
        // unregisters the listener, so it no longer receives callbacks.
        awaitClose {
            navi.removeAMapNaviListener(listener)
        }
    }
}
