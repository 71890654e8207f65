package app.bridge3

import android.util.Log
import android.webkit.WebView
import androidx.lifecycle.ViewModel
import app.geo.CoordConverter
import app.map.LatLngPoint
import app.webbridge.BridgeRegistry
import com.valvivio.novuto.core.data.auth.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.util.regex.Pattern
import javax.inject.Inject

@HiltViewModel
class MainViewModel @Inject constructor(
    val homeBridge: BridgeRegistry,
    val profileBridge: BridgeRegistry,
    val routeBridge: BridgeRegistry,
    val dataBridge: BridgeRegistry,
    val authRepository: AuthRepository
) : ViewModel() {

    val baseUrl = "https://appassets.androidplatform.net/"

    val tabState = MutableStateFlow(
        MainShellState(
            selectedTab = AppTab.HOME,
            tabBarVisible = true,
            tabRootResetEpoch = 0L
        )
    )
    val tabStateReader = tabState.asStateFlow()

    /**
     * Held per view model instance and consumed by the claimOtaAutoPrompt action.
     */
    var otaPromptClaimed = false

    /**
     * Each visited tab's page, kept while the main destination is covered by a pushed route, so
     * MainShell shows it again as it was; destroyed with the main destination.
     */
    val tabPages = mutableMapOf<TabItem, WebView>()

    override fun onCleared() {
        tabPages.values.forEach { it.destroy() }
        tabPages.clear()
    }

    /**
     * The epoch always increases, so reselecting the current tab still emits a new state. The tab
     * bar is shown again.
     */
    fun selectTab(tab: AppTab) {
        tabState.value = MainShellState(
            selectedTab = tab,
            tabBarVisible = true,
            tabRootResetEpoch = tabState.value.tabRootResetEpoch + 1
        )
    }

    /**
     * Stand-in: Google sign-in is not part of this build (no sign-in SDK is on the class path), so
     * the request from the page is only logged and the page gets no answer.
     */
    fun startGoogleSignIn(webView: WebView, clientId: String) {
        Log.w("MainViewModel", "Google sign-in is not available in this build (client id $clientId, page ${webView.url})")
    }

    companion object {
        fun extractNumber(input: String, key: String): Double? {
            // The key is inserted as pattern text without quoting. An exponent is not matched, so
            // 1e3 reads as 1. A leading + or . gives null.
            val pattern = "\\\"" + key + "\\\"\\s*:\\s*(-?\\d+(?:\\.\\d+)?)"
            return Pattern.compile(pattern).extractGroup(input, group = 1)?.toDoubleOrNull()
        }

        // GCJ-02 input is converted before use; WGS-84 is kept as given.
        fun toLatLng(lat: Double, lng: Double, isGcj: Boolean): RideRoutePoint {
            if (!isGcj) return RideRoutePoint(lat, lng)
            val converted = CoordConverter.convert(LatLngPoint(lat, lng))
            return RideRoutePoint(converted.latitude, converted.longitude)
        }

        fun parseLatLngList(json: JSONObject?, isGcj: Boolean, key: String): List<RideRoutePoint> {
            // A missing key or a non-array value gives an empty list. Kept entries stay in input
            // order.
            val points = json?.optJSONArray(key) ?: return emptyList()
            return buildList {
                for (index in 0 until points.length()) {
                    val point = points.optJSONObject(index) ?: continue
                    // A missing or non-numeric lat/lng becomes NaN. NaN fails the range check
                    // below, so the entry is skipped.
                    val lat = point.optDouble("lat", Double.NaN)
                    val lng = point.optDouble("lng", Double.NaN)
                    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) continue
                    add(toLatLng(lat, lng, isGcj))
                }
            }
        }

        fun parseRouteId(json: JSONObject): Long? {
            if (!json.has("routeId") || json.isNull("routeId")) return null
            return when (val value = json.opt("routeId")) {
                is Number -> value.toLong().takeIf { it > 0 }
                is String -> value.trim().toLongOrNull()?.takeIf { it > 0 }
                else -> null
            }
        }
    }
}
