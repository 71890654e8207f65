/*
 * Starts AMap ride navigation between WGS-84 points and gives each launch its own session id.
 * startNavi converts the points to GCJ-02 and issues the next id into rideStatsLifecycle.state
 * under a lock. It then zeroes lastRequestId and opens the route page with a NaviCallback bound to
 * that id. If opening throws, that session's stats are cleared and the error is shown.
 */
package app.map

import android.content.Context
import app.geo.CoordinateTransformer
import app.ride4.RideStatsController
import app.ride4.RideStatsNaviSessionState
import app.route.NavigationViewModel
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Poi
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.AmapPageType

class NaviLauncher(val rideStatsLifecycle: RideStatsController) {
    /**
     * Millisecond time of the last navigation fix, written by NaviCallback; 0 means no fix yet in
     * this launch.
     */
    var lastRequestId: Long = 0

    fun startNavi(
        ctx: Context,
        startPoint: LatLngPoint?,
        destination: LatLngPoint,
        startName: String?,
        endName: String?,
        sessionHolder: NavigationViewModel
    ) {
        val startPoi: Poi? = if (startPoint != null) {
            val gcj = CoordinateTransformer.wgs84ToGcj02(startPoint)
            Poi(startName, LatLng(gcj.latitude, gcj.longitude), "")
        } else null
        val gcjEnd = CoordinateTransformer.wgs84ToGcj02(destination)
        val endPoi = Poi(endName ?: "", LatLng(gcjEnd.latitude, gcjEnd.longitude), "")
        val params = AmapNaviParams(startPoi, null, endPoi, AmapNaviType.RIDE, AmapPageType.ROUTE).apply {
            setShowRouteStrategyPreferenceView(true)
            setShowExitNaviDialog(true)
            setShowVoiceSetings(true)
        }
        val reqId = synchronized(rideStatsLifecycle) {
            val current = rideStatsLifecycle.state.currentSessionId
            // Ids wrap from Long.MAX_VALUE back to 1, skipping 0, which NaviCallback reads as no
            // session.
            val next = if (current == Long.MAX_VALUE) 1L else current + 1
            rideStatsLifecycle.state = RideStatsNaviSessionState(next)
            next
        }
        lastRequestId = 0
        val callback = NaviCallback(this, reqId, sessionHolder, ctx)
        try {
            AmapNaviPage.getInstance().showRouteActivity(ctx, params, callback)
        } catch (e: Exception) {
            // 启动失败时清理本次会话的统计状态
            if (rideStatsLifecycle.isCurrent(reqId)) {
                rideStatsLifecycle.resetState()
                rideStatsLifecycle.hide()
                rideStatsLifecycle.releaseToken(reqId)
            }
            sessionHolder.showError(e.message ?: "启动高德导航失败")
        }
    }

}
