/*
 * Turns AMap navigation callbacks, delivered through a dynamic proxy, into ride navigator state
 * and events. A planned route starts riding navigation and resumes the waiting coroutine with
 * success or failure. Every resume is guarded by isActive, so the continuation is resumed at most
 * once. Location, reroute, arrival and navi-info callbacks become events emitted on
 * state.speechChannel. Voice text is spoken through state.voiceCoordinator and kept in
 * state.routeTag until the step or manoeuvre changes. Location updates also request
 * refreshNaviInfo, rate-limited by state.naviInfoThrottle.
 */
package app.navigation

import android.graphics.Bitmap
import android.os.SystemClock
import app.geo.CoordConverter
import app.map.GeoPoint
import app.map.LatLngPoint
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.NaviInfo
import kotlinx.coroutines.CancellableContinuation
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Listener handed to a java.lang.reflect.Proxy; navi is read for the current path, and
 * continuation receives the outcome of route planning and start-up.
 */
internal class EmbeddedRideNavigatorListener(
    private val state: RideNavigatorState,
    private val navi: AMapNavi,
    private val endPoint: LatLngPoint,
    private val continuation: CancellableContinuation<Result<Unit>>
) : InvocationHandler {
    /**
     * Dispatches only on the method name, not on parameter types, and returns null for every
     * handled callback as well as for any name not listed.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        return when (method.name) {
            "onCalculateRouteSuccess" -> {
                // Any exception while reading the path yields an empty route, which the size check
                // below then rejects.
                val route: List<LatLngPoint> = runCatching {
                    val naviPath = navi.naviPath ?: return@runCatching emptyList()
                    val coordList = naviPath.coordList
                    if (coordList != null && coordList.isNotEmpty()) {
                        coordList.map { CoordConverter.convert(LatLngPoint(it.latitude, it.longitude)) }
                    } else {
                        // No full coordinate list: assemble the route from the step coordinates.
                        (naviPath.steps ?: emptyList()).flatMap { step ->
                            (step.coords ?: emptyList()).map { CoordConverter.convert(LatLngPoint(it.latitude, it.longitude)) }
                        }
                    }
                }.getOrDefault(emptyList())
                // A route is used only if it has at least two points and ends near endPoint.
                // Otherwise the callback is ignored, and the continuation stays pending.
                if (route.size >= 2 && AppHelpers.isNear(route.last(), endPoint)) {
                    // The flag is true once the continuation has already been resumed, marking a
                    // recalculated route rather than the first one.
                    state.speechChannel.tryEmit(RouteCalculated(route, !continuation.isActive))
                    if (continuation.isActive) {
                        // The continuation is resumed with failure only when startNavi returns
                        // false. Success returns early so that the failure line is skipped.
                        if (navi.startNavi(1)) {
                            // A failure to start speech is swallowed and does not turn a
                            // successful start into a failure.
                            runCatching { navi.startSpeak() }
                            continuation.resume(Result.success(Unit))
                            return null
                        }
                        continuation.resume(Result.failure(IllegalStateException("高德骑行导航启动失败")))
                    }
                }
                null
            }
            "onCalculateRouteFailure" -> {
                if (continuation.isActive) continuation.resume(Result.failure(IllegalStateException("高德骑行路线规划失败")))
                null
            }
            "onInitNaviFailure" -> {
                val error = IllegalStateException("高德导航初始化失败")
                // The failure is reported on the channel even if the continuation has already
                // completed.
                state.speechChannel.tryEmit(NavFailure(checkNotNull(error.message)))
                if (continuation.isActive) continuation.resume(Result.failure(error))
                null
            }
            "onLocationChange" -> {
                val location = args?.getOrNull(0) as? AMapNaviLocation ?: return null
                val latLng = location.coord ?: return null
                val naviInfoThrottle = state.naviInfoThrottle
                val now = SystemClock.elapsedRealtime()
                // The throttle keeps the time of the last refresh, which is null before the first
                // one.
                val last = naviInfoThrottle.lastRunAt as Long?
                if (last == null || now - last >= naviInfoThrottle.intervalMs) {
                    naviInfoThrottle.lastRunAt = now
                    runCatching { navi.refreshNaviInfo() }
                }
                val point = CoordConverter.convert(LatLngPoint(latLng.latitude, latLng.longitude))
                // Dividing by 3.6 converts a speed in km/h to m/s. The position is converted with
                // CoordConverter, like the route points.
                state.speechChannel.tryEmit(LocationUpdate(GeoPoint(point, location.speed / 3.6, location.bearing)))
                null
            }
            "onReCalculateRouteForTrafficJam", "onReCalculateRouteForYaw" -> {
                state.speechChannel.tryEmit(RerouteEvent)
                null
            }
            "onArriveDestination" -> {
                state.speechChannel.tryEmit(ArriveEvent)
                null
            }
            "onGetNavigationText" -> {
                // The text is taken from the last argument, whatever the callback's arity.
                val text = args?.lastOrNull() as? String
                if (!text.isNullOrBlank()) {
                    val trimmed = text.trim()
                    // Skip spoken reports of the distance already travelled.
                    val isProgressText = trimmed.isNotEmpty() &&
                        (trimmed.contains("公里") || trimmed.contains("米")) &&
                        (trimmed.contains("已行驶") || trimmed.contains("已骑行") ||
                            trimmed.contains("行驶了") || trimmed.contains("骑行了"))
                    if (!isProgressText) {
                        // The kept text is later the first source for road-type classification and
                        // is cleared when the step or icon changes.
                        state.routeTag = text
                        state.voiceCoordinator.speak(text)
                    }
                }
                null
            }
            "onNaviInfoUpdate" -> {
                val info = args?.getOrNull(0) as? NaviInfo ?: return null
                val totalLength = navi.naviPath?.allLength ?: 0
                if (totalLength > 0) {
                    state.speechChannel.tryEmit(RouteProgressEvent(totalLength, info.pathRetainDistance))
                }
                // A new step or manoeuvre invalidates the last navigation text.
                val lastStep = state.lastStep
                val lastIconType = state.lastIconType
                // Nothing is cleared on the first update, when no previous step or icon has been
                // recorded.
                if (lastStep != null && lastIconType != null &&
                    (lastStep != info.curStep || lastIconType != info.iconType)
                ) {
                    state.routeTag = null
                }
                state.lastStep = info.curStep
                state.lastIconType = info.iconType
                val type = info.iconType
                val distance = info.curStepRetainDistance
                val retain = info.pathRetainDistance
                // The next road name is preferred; a blank or missing one falls back to the
                // current road, and otherwise the value is null.
                val nextRoad = info.nextRoadName?.trim()?.takeIf { it.isNotEmpty() } ?: info.currentRoadName?.trim()?.takeIf { it.isNotEmpty() }
                val actionText = when (type) {
                    11 -> "进入环岛"
                    12 -> "驶出环岛"
                    19 -> "掉头"
                    20 -> "直行"
                    2 -> "向左转"
                    3 -> "向右转"
                    4 -> "向左前方转弯"
                    5 -> "向右前方转弯"
                    6 -> "向左后方转弯"
                    7 -> "向右后方转弯"
                    8 -> "掉头"
                    9 -> "直行"
                    else -> null
                }
                // With a known manoeuvre, only the distance left in the current step is used.
                // Without one, the remaining path distance is the fallback. Zero or negative
                // values count as absent.
                val distanceBase = if (actionText != null) {
                    distance.takeIf { it > 0 }
                } else {
                    distance.takeIf { it > 0 } ?: retain.takeIf { it > 0 }
                }
                val distanceText = distanceBase?.let {
                    // For example, 1500 gives "1.5公里" and 800 gives "800米". Locale.CHINA fixes the
                    // decimal point as a dot.
                    if (it >= 1000) String.format(Locale.CHINA, "%.1f公里", it / 1000.0) else "${it}米"
                }
                // The first matching case wins, from the most complete sentence down to a generic
                // prompt when there is neither a distance nor a road.
                val action = when {
                    distanceText != null && actionText != null && nextRoad != null -> "前方${distanceText}${actionText}，进入${nextRoad}"
                    distanceText != null && actionText != null -> "前方${distanceText}${actionText}"
                    distanceText != null && nextRoad != null -> "前方${distanceText}进入${nextRoad}"
                    nextRoad != null -> "请沿${nextRoad}继续骑行"
                    else -> "请按路线骑行"
                }
                // The sources are tried in order: the kept voice text, then the built sentence,
                // then the road names of the path links, then a linkType check. An exception in
                // the last step gives null.
                val roadType = state.routeTag?.let { AppHelpers.classifyRoadType(it) }
                    ?: AppHelpers.classifyRoadType(action)
                    ?: runCatching {
                        val steps = navi.naviPath?.steps ?: return@runCatching null
                        // Look at the links of the current and the next step.
                        val links = steps.drop(info.curStep.coerceAtLeast(0)).take(2).flatMap { it.links ?: emptyList() }
                        AppHelpers.classifyRoadType(links.joinToString(" ") { it.roadName.orEmpty() })
                            ?: if (links.any { it.linkType == 2 }) "前方地下通道" else null
                    }.getOrNull()
                val remainLight = info.routeRemainLightCount.takeIf { it > 0 }
                val spoken = action.trim()
                // The road type is not appended when the sentence already mentions a crossing, to
                // avoid saying it twice.
                val mentionsCrossing = spoken.contains("过马路") || spoken.contains("人行横道") ||
                    spoken.contains("天桥") || spoken.contains("地下通道") || spoken.contains("过街")
                var uiAction = spoken
                if (roadType != null && !mentionsCrossing) uiAction = "$uiAction，$roadType"
                // The remaining-light count is appended only when the text does not already
                // mention traffic lights.
                if (remainLight != null && remainLight > 0 && !uiAction.contains("红绿灯")) {
                    uiAction = "$uiAction，剩余${remainLight}个红绿灯"
                }
                // Uses the same icon codes as actionText, so the spoken action and the arrow
                // direction agree; unlisted codes map to NONE.
                val direction = when (info.iconType) {
                    11, 12 -> TurnDirection.ROUNDABOUT
                    19 -> TurnDirection.U_TURN
                    20 -> TurnDirection.STRAIGHT
                    2 -> TurnDirection.LEFT
                    3 -> TurnDirection.RIGHT
                    4 -> TurnDirection.LEFT_FRONT
                    5 -> TurnDirection.RIGHT_FRONT
                    6 -> TurnDirection.LEFT_BACK
                    7 -> TurnDirection.RIGHT_BACK
                    8 -> TurnDirection.U_TURN
                    9 -> TurnDirection.STRAIGHT
                    else -> TurnDirection.NONE
                }
                val iconBitmap = info.iconBitmap
                val bitmap = if (iconBitmap != null && !iconBitmap.isRecycled) {
                    // The emitted bitmap is a new immutable copy, so it does not share pixels with
                    // the SDK's icon. A null config falls back to ARGB_8888, and a failed copy
                    // gives a null bitmap.
                    runCatching { iconBitmap.copy(iconBitmap.config ?: Bitmap.Config.ARGB_8888, false) }.getOrNull()
                } else {
                    null
                }
                state.speechChannel.tryEmit(Guidance(uiAction, direction, bitmap))
                null
            }
            "toString" -> "EmbeddedRideNavigatorListener"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.firstOrNull()
            else -> null
        }
    }
}
