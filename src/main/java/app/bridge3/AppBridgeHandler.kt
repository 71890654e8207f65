/*
 * Turns named actions from a web page into app-shell effects. handle picks a branch by action
 * name, reads what it needs from the raw params text and then either calls one of the constructor
 * callbacks or changes MainViewModel state. Every branch answers with a BridgeResult whose code is
 * 0 on success, 400 when params are missing or invalid, and 101 for an unknown action. Simple
 * fields are pulled out of the text with the companion's regexes, while route fields also go
 * through JSONObject.
 */
package app.bridge3

import app.webbridge.BridgeHandler
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.Locale
import java.util.regex.Pattern

class AppBridgeHandler(
    private val viewModel: MainViewModel,
    private val onLoggedOut: () -> Unit,
    private val onRideRoute: (RideRouteNavigation?) -> Unit,
    private val onPostureCalibration: () -> Unit,
    private val onOpenUrl: (String) -> Unit
) : BridgeHandler {

    /**
     * A callback that throws leaves handle with the exception, because each callback runs before
     * its BridgeResult is built.
     */
    override suspend fun handle(action: String, params: String): BridgeResult {
        return when (action) {
            "toLogin" -> {
                // The session is cleared first, so onLoggedOut runs with no session left.
                viewModel.authRepository.clearSession()
                onLoggedOut()
                BridgeResult(0, null, "ok")
            }

            "selectTab" -> {
                val tab = extractTab(params)
                if (tab == null) {
                    BridgeResult(400, null, "params.tab required (home|route|data|profile)")
                } else {
                    // selectTab also shows the tab bar again and increases tabRootResetEpoch by
                    // one, so choosing the tab that is already selected still counts as a new
                    // selection.
                    viewModel.selectTab(tab)
                    BridgeResult(0, null, "ok")
                }
            }

            "setTabBarVisible" -> {
                // Only bare true/false literals match, in any letter case. {"visible":"true"} has
                // a quote after the colon, finds no match and gets a 400.
                val visible = RE_TAB_VISIBLE.extractGroup(params, group = 1)
                    ?.equals("true", ignoreCase = true)
                if (visible == null) {
                    BridgeResult(400, null, "params.visible required")
                } else {
                    // copy keeps selectedTab and tabRootResetEpoch as they are, unlike selectTab.
                    if (viewModel.tabState.value.tabBarVisible != visible) {
                        viewModel.tabState.value = viewModel.tabState.value.copy(tabBarVisible = visible)
                    }
                    BridgeResult(0, null, "ok")
                }
            }

            "toRide" -> {
                val route = parseRideRoute(params)
                // Blank or "{}" params reach onRideRoute as a null route. A 400 comes only when
                // non-empty params fail to parse. Its message names pathPoints when routeKind is
                // featured or user and parseRouteId gives a positive id.
                if (params.isNotBlank() && params.trim() != "{}" && route == null) {
                    val json = kotlin.runCatching { JSONObject(params) }.getOrNull()
                    val typedRoutePresent = json != null &&
                        json.optString("routeKind").let { it == "featured" || it == "user" } &&
                        MainViewModel.parseRouteId(json) != null
                    BridgeResult(
                        400,
                        null,
                        if (typedRoutePresent) {
                            "complete pathPoints required for bound route"
                        } else {
                            "valid startLat/startLng/endLat/endLng required"
                        }
                    )
                } else {
                    onRideRoute(route)
                    BridgeResult(0, null, "ok")
                }
            }

            "openPostureCalibration" -> {
                onPostureCalibration()
                BridgeResult(0, null, "ok")
            }

            "claimOtaAutoPrompt" -> {
                // Only the first call claims the automatic OTA prompt.
                val data = LinkedHashMap<String, JsonElement>()
                // The flag is read before it is set, so the first call returns claimed=true and
                // every later call on the same view model returns false.
                val claimed = !viewModel.otaPromptClaimed
                viewModel.otaPromptClaimed = true
                data["claimed"] = JsonPrimitive(claimed)
                BridgeResult(0, JsonObject(data), "ok")
            }

            "openUrl" -> {
                val url = extractHttpUrl(params)
                if (url == null) {
                    BridgeResult(400, null, "params.url required (http/https)")
                } else {
                    onOpenUrl(url)
                    BridgeResult(0, null, "ok")
                }
            }

            else -> BridgeResult(101, null, "action not found")
        }
    }

    private fun extractHttpUrl(params: String): String? {
        val value = RE_URL.extractGroup(params.trim(), group = 1)?.trim() ?: return null
        return value.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
    }

    private fun extractTab(params: String): AppTab? {
        val raw = params.trim()
        if (raw.isBlank() || raw == "{}") return null
        // Lowercasing lets "Profile" or "HOME" map to a tab, and the key itself also matches in
        // any letter case.
        val tabValue = RE_TAB.extractGroup(raw, group = 1)?.lowercase()
        return when (tabValue) {
            "home"    -> AppTab.HOME
            "route"   -> AppTab.ROUTE
            "data"    -> AppTab.DATA
            "profile" -> AppTab.PROFILE
            else      -> null
        }
    }

    private fun parseRideRoute(params: String): RideRouteNavigation? {
        // extractNumber accepts only plain decimals such as -12.5. Quoted numbers or exponent
        // forms give null, and so does the whole route.
        val startLat = MainViewModel.extractNumber(params, "startLat") ?: return null
        val startLng = MainViewModel.extractNumber(params, "startLng") ?: return null
        val endLat   = MainViewModel.extractNumber(params, "endLat") ?: return null
        val endLng   = MainViewModel.extractNumber(params, "endLng") ?: return null

        if (startLat !in -90.0..90.0 || endLat !in -90.0..90.0) return null
        if (startLng !in -180.0..180.0 || endLng !in -180.0..180.0) return null

        val routeJson = runCatching { JSONObject(params) }.getOrNull()
        // A missing or unknown system falls back to WGS-84, and uppercasing lets "gcj-02" count as
        // GCJ-02.
        val coordinateSystem = routeJson
            ?.optString("coordinateSystem")
            ?.uppercase(Locale.ROOT)
            ?.takeIf { it == "WGS-84" || it == "GCJ-02" }
            ?: "WGS-84"
        val isGcj = coordinateSystem == "GCJ-02"
        val rawStart = MainViewModel.toLatLng(startLat, startLng, isGcj)
        val rawEnd = MainViewModel.toLatLng(endLat, endLng, isGcj)
        // optString gives "" for a missing key, so the blank check falls through to the regex. The
        // regex also covers params that JSONObject cannot parse.
        val routeName = routeJson?.optString("routeName")?.takeIf { it.isNotBlank() }
            ?: RE_ROUTE_NAME.extractGroup(params, group = 1)?.takeIf { it.isNotBlank() }
        val routeKind = routeJson?.optString("routeKind")?.takeIf { it == "featured" || it == "user" }
        val routeId = routeJson?.let { MainViewModel.parseRouteId(it) }
        // A route is only bound when both its kind and id are present.
        val routeBinding = if (routeKind != null && routeId != null) Pair(routeKind, routeId) else Pair(null, null)
        val boundRouteKind = routeBinding.first
        val boundRouteId = routeBinding.second
        val pathPoints = MainViewModel.parseLatLngList(routeJson, isGcj, "pathPoints")
        // parseLatLngList drops entries that are out of range or not objects, so a bound route
        // needs at least two valid path points.
        if (boundRouteKind != null && pathPoints.size < 2) return null

        // For a bound route, the first and last path points take the place of the start and end
        // fields, which were only range-checked.
        val start = if (boundRouteKind != null) pathPoints.first() else rawStart
        val end = if (boundRouteKind != null) pathPoints.last() else rawEnd
        val waypoints = MainViewModel.parseLatLngList(routeJson, isGcj, "waypoints")

        return RideRouteNavigation(
            routeName = routeName,
            startLat = start.lat,
            startLng = start.lng,
            endLat = end.lat,
            endLng = end.lng,
            pathPoints = pathPoints,
            waypoints = waypoints,
            routeKind = boundRouteKind,
            routeId = boundRouteId
        )
    }

    companion object {
        /**
         * Captured values must be quoted and non-empty. The key patterns ignore letter case, but
         * RE_ROUTE_NAME below keeps case and allows an empty name.
         */
        private val RE_TAB          = Pattern.compile("\"tab\"\\s*:\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        private val RE_URL          = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        private val RE_TAB_VISIBLE  = Pattern.compile("\"visible\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        private val RE_ROUTE_NAME   = Pattern.compile("\\\"routeName\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"")
    }
}

/**
 * Returns the chosen group of the first match anywhere in input, or null when nothing matches, so
 * a key inside a nested object can also match.
 */
internal fun Pattern.extractGroup(input: String, group: Int): String? =
    matcher(input).takeIf { it.find() }?.group(group)
