/*
 * Runs one AMap riding-navigation session at a time and speaks its prompts. calculateRoute first
 * tears down any earlier session through stopNavigation. It then gets the AMap navigator, attaches
 * a proxy listener that receives the suspended call's continuation, and asks for a ride route; the
 * block resumes the call itself only when the SDK throws or declines. speak tries AMap's voice
 * first, then Android's TextToSpeech. stopNavigation emits NavigationStopped, clears the per-route
 * state the listener shares, and releases the SDK.
 */
package app.navigation

import android.content.Context
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import app.map.LatLngPoint
import app.ride2.RideMotionTracker
import com.amap.api.maps.model.LatLng
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AMapNaviListener
import com.amap.api.navi.enums.TravelStrategy
import com.amap.api.navi.model.NaviLatLng
import com.amap.api.navi.model.NaviPoi
import app.geo.CoordConverter
import java.lang.reflect.Proxy
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine

class RideNavigator(
    val context: Context,
    val voiceCoordinator: RideMotionTracker,
) {
    /**
     * Set by calculateRoute and cleared by stopNavigation; only a non-null value makes
     * stopNavigation emit NavigationStopped.
     */
    var navi: AMapNavi? = null
    var naviListener: AMapNaviListener? = null
    var tts: TextToSpeech? = null
    /**
     * When true, speak goes straight to the platform engine once AMap's playTTS declines or
     * throws; while false, the text waits in pendingSpeech.
     */
    var ttsFallback = false
    /**
     * Only the latest text is kept, since each waiting speak call overwrites it.
     */
    var pendingSpeech: String? = null
    var routeTag: String? = null
    var eventCode: Int? = null
    var errorCode: Int? = null

    // AMap's own voice is treated as still speaking until this time
    var muteUntilMillis = 0L

    /**
     * With no replay and DROP_OLDEST, tryEmit never fails: a slow collector loses the oldest of 32
     * buffered events, and an event emitted with no collector is lost.
     */
    val speechChannel = MutableSharedFlow<Any>(
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Kind 0 makes intervalMs 500 ms and keeps the last-run time in bP, which stopNavigation
     * resets to null so a new route starts unthrottled.
     */
    internal val guidanceThrottle = BitSetChain(0)

    /** The navi-info refresh throttle the listener reads; the same object as guidanceThrottle. */
    internal val naviInfoThrottle: BitSetChain get() = guidanceThrottle

    /** The navigator's events, as the ride screen collects them. */
    val eventChannel: SharedFlow<Any> get() = speechChannel

    /** Step index and turn icon of the last navi-info update; a change drops the last navigation text. */
    var lastStep: Int? = null
    var lastIconType: Int? = null

    /**
     * Every text reaches voiceCoordinator first, even if nothing is spoken; an exception from
     * playTTS counts as a refusal.
     */
    fun speak(text: String) {
        voiceCoordinator.onTextInput(text)
        val activeNavi = navi
        if (activeNavi != null && runCatching {
                activeNavi.playTTS(
                    text,
                    true,
                )
            }.getOrDefault(false)
        ) {
            // Within this window stopNavigation leaves AMap's voice running, so a prompt that has
            // just started is not cut off.
            muteUntilMillis = SystemClock.elapsedRealtime() + ROUTE_VOICE_ACTIVE_MILLIS
            return
        }

        if (ttsFallback) {
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "route-guidance")
            return
        }
        pendingSpeech = text
        // The engine is created once and gets this navigator through its init listener; the text
        // meanwhile sits in pendingSpeech.
        if (tts == null) {
            tts = TextToSpeech(context, TtsInitListener(this))
        }
    }


    suspend fun calculateRoute(
        start: LatLngPoint,
        end: LatLngPoint,
        waypoints: List<LatLngPoint>,
    ): Result<Unit> = suspendCancellableCoroutine { continuation ->
        stopNavigation()

        // A failure here resumes the call with that error, and no listener or cancellation handler
        // is set up.
        val instance = runCatching {
            AMapNavi.getInstance(context)
        }
        instance.onFailure {
            continuation.resume(Result.failure(it))
        }.onSuccess {
            navi = it
            // Travel view and inner voice are best-effort: an exception from either is ignored and
            // setup goes on.
            runCatching {
                it.setIsNaviTravelView(true)
            }
            runCatching {
                it.setUseInnerVoice(
                    true,
                    true,
                )
            }
            voiceCoordinator.guidanceActive = true
            // A dynamic proxy sends every AMapNaviListener callback to one handler, which gets
            // this navigator, the SDK instance, the end point and the continuation.
            val aMapNaviListener = Proxy.newProxyInstance(
                AMapNaviListener::class.java.classLoader,
                arrayOf(AMapNaviListener::class.java),
                EmbeddedRideNavigatorListener(
                    state = this,
                    navi = it,
                    endPoint = end,
                    continuation = continuation,
                ),
            ) as AMapNaviListener
            naviListener = aMapNaviListener
            it.addAMapNaviListener(aMapNaviListener)

            // With no waypoints, the plain coordinate overload is used. Otherwise the POI overload
            // is used, with waypoint names numbered from 1. Both paths convert coordinates with
            // CoordConverter (WGS-84 to GCJ-02).
            val calculated = runCatching {
                if (waypoints.isEmpty()) {
                    val naviStart = CoordConverter.toGaode(start)
                    val naviEnd = CoordConverter.toGaode(end)
                    it.calculateRideRoute(
                        NaviLatLng(naviStart.latitude, naviStart.longitude),
                        NaviLatLng(naviEnd.latitude, naviEnd.longitude),
                    )
                } else {
                    it.calculateRideRoute(
                        start.toNaviPoi("起点"),
                        waypoints.mapIndexed { index, point ->
                            point.toNaviPoi("途经点${index + 1}")
                        },
                        end.toNaviPoi("终点"),
                        TravelStrategy.SINGLE,
                    )
                }
            }.onFailure {
                // After this resume the continuation is no longer active, so the check below
                // cannot resume it twice; getOrDefault also turns calculated into false.
                continuation.resume(Result.failure(it))
            }.getOrDefault(false)
            // A false return without an exception means the SDK declined the request.
            if (!calculated && continuation.isActive) {
                continuation.resume(Result.failure(IllegalStateException("高德骑行路线规划未受理")))
            }

            continuation.invokeOnCancellation {
                stopNavigation()
            }
        }
    }


    /**
     * With navi already null it emits nothing and every SDK call is skipped by the null-safe
     * calls.
     */
    fun stopNavigation() {
        val activeNavi = navi

        if (activeNavi != null) {
            speechChannel
                .tryEmit(NavigationStopped)
        }

        // State is cleared before any SDK call, so the navigator reads as stopped even if a later
        // call throws.
        val activeListener = naviListener
        naviListener = null
        navi = null

        routeTag = null
        eventCode = null
        errorCode = null
        lastStep = null
        lastIconType = null
        guidanceThrottle.bP = null
        voiceCoordinator.guidanceActive = false
        voiceCoordinator.lastPromptAtMillis = 0L
        voiceCoordinator.promptIntervalMillis = 4000L

        // Example: a successful playTTS at 10 000 ms sets the limit to 12 500 ms; stopping at 11
        // 000 ms skips both calls, stopping at 12 500 ms runs them.
        if (SystemClock.elapsedRealtime() >= muteUntilMillis) {
            runCatching {
                activeNavi?.stopSpeak()
            }
            runCatching {
                activeNavi?.setUseInnerVoice(
                    false,
                    false,
                )
            }
        }
        runCatching {
            activeNavi?.stopNavi()
        }
        if (activeListener != null) {
            runCatching {
                activeNavi?.removeAMapNaviListener(
                    activeListener,
                )
            }
        }
    }

    companion object {
        private const val ROUTE_VOICE_ACTIVE_MILLIS = 2500L

        private fun LatLngPoint.toNaviPoi(name: String): NaviPoi {
            val converted = CoordConverter.toGaode(this)
            return NaviPoi(name, LatLng(converted.latitude, converted.longitude), "")
        }
    }
}

/** The navigator state that EmbeddedRideNavigatorListener reads and updates. */
typealias RideNavigatorState = RideNavigator
