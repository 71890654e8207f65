/*
 * Receives events from the AMap navigation page for one launch and feeds them into the ride
 * recording. Each instance carries the requestId issued by NaviLauncher.startNavi. Every write to
 * the ride stats first checks rideStatsLifecycle.isCurrent(requestId), so callbacks from an older
 * launch's page leave the current session alone. Location fixes are converted from GCJ-02 to
 * WGS-84, stored in the view model's history, queued as samples and used to advance elapsed time.
 * Start, arrival and exit mount, reset or release the stats overlay and session.
 */
package app.map

import android.content.Context
import android.view.View
import androidx.lifecycle.viewModelScope
import app.geo.CoordinateTransformer
import app.ride4.QueuedLocation
import app.ride4.RideStats
import app.ride4.RideStatsHandleView
import app.route.NavigationViewModel
import app.route.saveRide
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.INaviInfoCallback
import com.amap.api.navi.model.AMapNaviLocation
import kotlinx.coroutines.launch

class NaviCallback(
    private val launcher: NaviLauncher,
    private val requestId: Long,
    private val sessionHolder: NavigationViewModel,
    private val context: Context,
) : INaviInfoCallback {

    override fun onInitNaviFailure() {
        sessionHolder.showError("高德导航 SDK 初始化失败")
    }
    override fun onGetNavigationText(text: String?) {}
    override fun onLocationChange(location: AMapNaviLocation?) {
        // A null location or coordinate drops the fix.
        location ?: return
        val coord = location.coord ?: return
        val pt = CoordinateTransformer.gcj02ToWgs84(LatLngPoint(coord.latitude, coord.longitude))
        // Dividing by 3.6 turns km/h into m/s, so 18 km/h becomes 5.0 m/s.
        val speedMs = location.speed / 3.6
        val bearing = location.bearing

        // Accumulate GPS points while navigation is running
        val vm = sessionHolder
        // History is kept only once lastTimestamp is set. pendingCount is raised to the whole
        // seconds since then and never lowered, so 12.7 s gives 12.
        if (vm.lastTimestamp > 0) {
            // Whole seconds elapsed since tracking started
            val currentTime = System.currentTimeMillis()
            val expectedCount = ((currentTime - vm.lastTimestamp) / 1000).toInt()
            val gap = expectedCount - vm.pendingCount
            if (gap > 0) {
                vm.pendingCount = expectedCount
            }
            // Add current point
            val minDistanceToAdd = 5.0  // Only add point if moved at least 5 meters
            val lastPoint = if (vm.pointHistory.isEmpty()) null else vm.pointHistory.last().point
            // A fix is stored when the history is empty or it lies at least 5 m from the last
            // stored point, so standing still adds nothing.
            val shouldAdd = lastPoint == null || NavigationViewModel.haversineDistance(lastPoint, pt) >= minDistanceToAdd
            if (shouldAdd) {
                vm.pointHistory.addLast(GeoPoint(point = pt, speed = speedMs, bearing = bearing))
                // Drops the oldest point past 5000, keeping the most recent track.
                if (vm.pointHistory.size > 5000) {
                    vm.pointHistory.removeFirst()
                }
            }
        }
        // Append GPS sample to ride stats if this nav session belongs to us
        val geoPoint = GeoPoint(pt, speed = speedMs, bearing = bearing)
        if (launcher.rideStatsLifecycle.isCurrent(requestId)) {
            val paused = launcher.rideStatsLifecycle.holder.rideSession.pausedState.value
            // trySend does not suspend the SDK callback; each sample records whether the ride was
            // paused.
            launcher.rideStatsLifecycle.holder.samples.trySend(
                QueuedLocation(geoPoint, paused)
            )
        }
        // Accumulate elapsed time for current navigation session
        val nowMs = System.currentTimeMillis()
        // Holds the millisecond time of the previous fix and is zeroed by startNavi, so the first
        // fix of a launch only records the time.
        val lastMs = launcher.lastRequestId
        if (lastMs > 0) {
            val dtMs = nowMs - lastMs
            // Gaps over 5 s, or negative ones after a clock change, add no time.
            if (dtMs in 0..5000 && launcher.rideStatsLifecycle.isCurrent(requestId)) {
                val holder = launcher.rideStatsLifecycle.holder
                // Compare-and-set loop that retries if statsState changed between read and write,
                // so a concurrent update is not overwritten. For an active, unpaused ride it adds
                // dtMs, so 60 000 plus a 1000 ms gap gives 61 000.
                while (true) {
                    val old = holder.statsState.value
                    val p = holder.rideSession.pausedState.value
                    val updated = if (!p && old.isActive) RideStats.copy(old, 0f, 0f, old.elapsedMs + dtMs, 0f, false, false, 43)
                        else RideStats.copy(old, 0f, 0f, 0L, 0f, p, false, 47)
                    if (holder.statsState.compareAndSet(old, updated)) break
                }
            }
        }
        launcher.lastRequestId = nowMs
    }
    /**
     * Ends this launch's session first. Then, once per view model thanks to the running flag, it
     * clears whichever session is current, closes the page and saves the ride in viewModelScope.
     */
    override fun onArriveDestination(p0: Boolean) {
        if (launcher.rideStatsLifecycle.isCurrent(requestId)) {
            launcher.rideStatsLifecycle.resetState()
            launcher.rideStatsLifecycle.hide()
            launcher.rideStatsLifecycle.releaseToken(requestId)
        }

        val vm = sessionHolder
        if (!vm.running) {
            vm.running = true
            val sessionStats = vm.naviLauncher.rideStatsLifecycle
            // Reads the id under the same lock startNavi takes when it issues ids; 0 means none
            // has been issued.
            val sessionId = synchronized(sessionStats) {
                val current = sessionStats.state.currentSessionId
                if (current == 0L) null else current
            }
            if (sessionId != null && sessionStats.isCurrent(sessionId)) {
                sessionStats.resetState()
                sessionStats.hide()
                sessionStats.releaseToken(sessionId)
            }
            // 确保导航页面退到后台
            try {
                // A failure to close the page is swallowed so the ride is still saved.
                AmapNaviPage.getInstance().exitRouteActivity()
            } catch (e: Exception) {
            }
            vm.viewModelScope.launch { vm.saveRide() }
        }
    }
    override fun onArrivedWayPoint(p0: Int) {}
    override fun onMapTypeChanged(p0: Int) {}
    override fun onScaleAutoChanged(p0: Boolean) {}
    override fun getCustomNaviBottomView(): View? = null
    override fun getCustomNaviView(): View? = null
    override fun onReCalculateRoute(p0: Int) {}
    override fun onExitPage(p0: Int) {
        if (launcher.rideStatsLifecycle.isCurrent(requestId)) {
            launcher.rideStatsLifecycle.resetState()
            launcher.rideStatsLifecycle.hide()
            launcher.rideStatsLifecycle.releaseToken(requestId)
        }
        val vm = sessionHolder
        // Leaving the page clears both the launching and navigating flags.
        vm.stateFlow.value = vm.stateFlow.value.copy(isLaunching = false, isNavigating = false)
    }
    override fun onStrategyChanged(p0: Int) {}
    override fun onBroadcastModeChanged(p0: Int) {}
    override fun onDayAndNightModeChanged(p0: Int) {}
    override fun onNaviDirectionChanged(p0: Int) {}
    override fun onCalculateRouteSuccess(routeIds: IntArray?) {}
    override fun onCalculateRouteFailure(errorInfo: Int) {}
    override fun getCustomMiddleView(): View? = RideStatsHandleView(context)
    /**
     * Resets statsState from the paused state, then mounts the overlay only if its anchor view
     * still exists and is attached to a window.
     */
    override fun onStartNavi(p0: Int) {
        if (launcher.rideStatsLifecycle.isCurrent(requestId)) {
            launcher.rideStatsLifecycle.hide()
            val holder = launcher.rideStatsLifecycle.holder
            val rideSession = holder.rideSession
            holder.statsState.value = RideStats(rideSession.pausedState.value, 0)
            holder.statsState.value = RideStats.copy(
                holder.statsState.value, 0f, 0f, 0L, 0f,
                rideSession.pausedState.value,
                true, 15
            )
            val overlay = launcher.rideStatsLifecycle.overlay
            val view = overlay.anchorRef?.get()
            if (view != null && view.isAttachedToWindow) {
                overlay.mountOverlay(view)
            }
        }
    }
    override fun onStopSpeaking() {}
}
