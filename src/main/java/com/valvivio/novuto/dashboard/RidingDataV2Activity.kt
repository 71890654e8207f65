/*
 * Hosts the riding data dashboard as Compose content and keeps the screen on while it is shown. An
 * intent with the dashboard CLOSE action finishes the activity, whether it arrives at creation or
 * later through onNewIntent. onResume and onPause flip the static isInForeground flag, and
 * onResume also configures the injected navigator's navi object when one is present.
 * dispatchTouchEvent tracks a single gesture from down to up: a touch that starts inside the swipe
 * zone is armed, and on release RideUiUtils decides whether it was a swipe to navigation. If it
 * was, the activity finishes, and every finish plays a slide-out-to-the-right animation.
 */
package com.valvivio.novuto.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.ride.ui.ReceiverRouter
import app.dashboard.screen.LifecycleStateCollector
import app.dashboard.screen.RidingScreenContent
import com.valvivio.novuto.R
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.navigation.RideNavigator
import app.ride2.OverlayViewModel
import app.ride5.RideDashboardViewModel
import app.ride6.PageSwitchSwipeSpec
import app.ride6.RideUiUtils
import app.ride6.SwipeAxis
import app.ride6.SwipeTarget
import app.ride2.BleReconnectOverlayState
import com.valvivio.novuto.ble.CalibrationActivity

@AndroidEntryPoint
class RidingDataV2Activity : Hilt_RidingDataV2Activity() {

    /**
     * Both fields hold the lazy delegates rather than the view models, so nothing is created until
     * value is first read.
     */
    internal val ridingViewModel = viewModels<RideDashboardViewModel>()
    internal val navViewModel = viewModels<OverlayViewModel>()
    /**
     * Reads the overlay delegate's value on each access, so callers get the instance scoped to
     * this activity.
     */
    val viewModel: OverlayViewModel get() = navViewModel.value

    @Inject
    lateinit var embeddedRideNavigator: RideNavigator

    // ── Edge-Swipe-Geste ───────────────────────────────────────────────
    // Startpunkt und -zeit der aktuellen Geste.
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var touchStartTime = 0L

    /**
     * Set only on ACTION_DOWN and cleared on every ACTION_UP or ACTION_CANCEL, so an armed state
     * never carries over to the next gesture.
     */
    private var gestureArmed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return skips the window flag, the content and the collector for an instance that is
        // already finishing.
        if (intent?.action == "com.valvivio.novuto.dashboard.CLOSE") {
            finish()
            return
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            RidingScreenContent(activity = this)
        }

        // Runs in lifecycleScope, so the collector's coroutine is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { LifecycleStateCollector(this@RidingDataV2Activity)() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == "com.valvivio.novuto.dashboard.CLOSE") {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        isInForeground = true
        // navi may be null, and each call gets its own runCatching so one failure does not skip
        // the remaining calls.
        embeddedRideNavigator.navi?.let { rgNavi ->
            runCatching { rgNavi.setIsNaviTravelView(true) }
            runCatching { rgNavi.setUseInnerVoice(true, true) }
            runCatching { rgNavi.startSpeak() }
        }
    }

    /** The reconnect sheet's device button: ReceiverRouter case 9 opens the device page in the main screen. */
    fun openDeviceDetail(state: BleReconnectOverlayState) {
        ReceiverRouter(9, this)(state.deviceSn)
    }

    /** The dashboard's calibration prompt: the device's installation calibration. */
    fun openInstallationCalibration() {
        startActivity(Intent(this, CalibrationActivity::class.java))
    }

    override fun onPause() {
        super.onPause()
        isInForeground = false
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // ── Edge-Swipe ─────────────────────────────────────────────────────
    // Start innerhalb der Swipe-Zone ⇒ Geste scharf. Löst sie beim
    // Loslassen den Wechsel zur Navigation aus ⇒ finish().
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = ev.x
                touchStartY = ev.y
                touchStartTime = ev.eventTime
                val x = ev.x
                val y = ev.y
                // The zone bounds are inclusive, and nothing is armed while the zone is disabled.
                gestureArmed = RideUiUtils.swipeZoneEnabled &&
                    x >= RideUiUtils.swipeZoneLeft && x <= RideUiUtils.swipeZoneRight &&
                    y >= RideUiUtils.swipeZoneTop && y <= RideUiUtils.swipeZoneBottom
            }
            MotionEvent.ACTION_UP -> {
                if (gestureArmed) {
                    val density = this.resources.displayMetrics.density

                    // Randabstand aus den System-Gesten-Insets, mindestens 24 dp.
                    val insets = ViewCompat.getRootWindowInsets(this.window.decorView)
                        ?.getInsets(WindowInsetsCompat.Type.systemGestures())

                    // With density 2.75 and no gesture insets, the edge margin is max(0, 66) = 66
                    // px, and the other two values are 198 px and 2200.
                    val spec = PageSwitchSwipeSpec(
                        maxOf(maxOf(insets?.left ?: 0, insets?.right ?: 0).toFloat(), 24f * density),
                        72f * density,
                        density * 800f,
                        this.resources.displayMetrics.widthPixels.toFloat()
                    )

                    // Clamping to 1 ms keeps the velocity division finite: an up 250 ms after down
                    // with dx 300 px gives dt 0.25 s and velocityX 1200 px/s.
                    val dt = (ev.eventTime - touchStartTime).coerceAtLeast(1L).toFloat() / 1000f
                    val dx = ev.x - touchStartX
                    val dy = ev.y - touchStartY
                    val target = RideUiUtils.detectSwipe(
                        startX = touchStartX,
                        dx = dx,
                        dy = dy,
                        velocityX = dx / dt,
                        page = SwipeAxis.DATA,
                        config = spec
                    )
                    if (target == SwipeTarget.TO_NAV) {
                        finish()
                    }
                }
                // This reset runs after every release, whether or not the swipe led to navigation.
                gestureArmed = false
            }
            MotionEvent.ACTION_CANCEL -> {
                gestureArmed = false
            }
        }
        // Every event is still passed on, so the gesture check never consumes touches from the
        // Compose content.
        return super.dispatchTouchEvent(ev)
    }

    override fun finish() {
        super.finish()
        // The transition is set after super.finish, so it applies to every exit path, including
        // the CLOSE action and the swipe.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right)
    }

    companion object {
        /** Read by reflection (RideStatsPanel, CloseRidingDataCoroutine): the dashboard is showing. */
        @Volatile @JvmField var isInForeground: Boolean = false
    }
}
