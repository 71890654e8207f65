package com.valvivio.novuto.dashboard

import android.content.Intent
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import app.login.SingletonComponentImpl
import app.map.GeoPoint
import app.map.LatLngPoint
import app.navigation2.RidingDataLaunchCoroutine
import app.ride2.RideSessionController
import app.ride2.RideState2
import app.ride6.FilteredLocationTracker
import app.time.TimeProvider
import com.valvivio.novuto.AccountTestBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * Job 28: the riding dashboard, opened as the ride_dashboard route opens it, shows the live values of
 * the ride the app's controller runs, and the CLOSE intent (what the ride screen sends once the ride
 * is saved) finishes it. The app's clock and the location filter's stamps are Robolectric's.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(instrumentedPackages = ["app.time", "location.filter"])
class RidingDataV2ActivityTest : AccountTestBase() {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val component get() = app.generatedComponent() as SingletonComponentImpl

    @Test
    fun showsTheLiveRideAndClosesOnClose() {
        accounts.createUser(phone = "13800000003", password = "pass1234")
        val controller = component.rideSessionControllerProvider.get() as RideSessionController
        val tracker = component.locationTrackerProvider.get() as FilteredLocationTracker
        val clock = component.timeProviderProvider.get() as TimeProvider
        /** Robolectric's clock stands still: moved [ms] past the real time, which the data layer's stamps take. */
        fun advance(ms: Long) = SystemClock.setCurrentTimeMillis(maxOf(clock.nowMillis(), System.currentTimeMillis()) + ms)
        // A signed-in rider on a GPS ride north at 20 km/h, a fix every 2 s.
        advance(0)
        runBlocking {
            authRepository.pwdLogin("13800000003", "pass1234", true)
            controller.startRide(false, "free", null, false).getOrThrow()
            tracker.start()
            repeat(3) { north ->
                val point = GeoPoint(LatLngPoint(30.0 + north * 0.0001, 120.0), 5.5, 0f, 10.0, true, 5f)
                assertTrue(controller.onLocationSample(point, RideState2.ACTIVE).accepted)
                tracker.addSample(point)
                advance(2_000)
            }
        }
        val speed = controller.metricsProvider.value.speedKmh.toFloat()
        assertTrue(speed > 0f)

        // The ride_dashboard route's effect, in the activity that hosts the routes, starts the screen.
        lateinit var host: ComponentActivity
        getInstrumentation().runOnMainSync {
            host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            @Suppress("UNCHECKED_CAST")
            val launch = RidingDataLaunchCoroutine(host, NavHostController(host), null) as suspend CoroutineScope.() -> Unit
            runBlocking { launch() }
        }
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(RidingDataV2Activity::class.java.name, intent.component!!.className)
        val screen = ActivityScenario.launch<RidingDataV2Activity>(intent)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(String.format("%.1f", speed)).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(RidingDataV2Activity.isInForeground)

        screen.onActivity { activity ->
            getInstrumentation().callActivityOnNewIntent(activity, Intent("com.valvivio.novuto.dashboard.CLOSE"))
            assertTrue(activity.isFinishing)
        }
        screen.close()
    }
}
