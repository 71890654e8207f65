package app.ride2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.platform.app.InstrumentationRegistry
import app.login.SingletonComponentImpl
import app.ride3.ConnectionState
import com.valvivio.novuto.core.ble.LinkObjects
import com.valvivio.novuto.core.ble.hangUp
import com.valvivio.novuto.core.ble.newSensorDevice
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import dagger.hilt.android.internal.modules.ApplicationContextModule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/**
 * Jobs 4 and 17: the heartbeat that follows the sign-in state. Alone in its class (its own JVM),
 * as bringing the process to the foreground wakes the observers of every app built before it.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class RideHeartbeatTest {
    private val link = LinkObjects()
    private val device = newSensorDevice().start()
    private var again: LinkObjects? = null

    @After
    fun tearDown() {
        again?.client?.hangUp()
        device.stop()
    }

    /** Opened an hour after the sign-in, the app comes to the foreground signed out; the renewed session links the saved device. */
    @Test
    fun aSessionRenewedInTheForegroundLinksTheSavedDevice() {
        // The earlier process: signed in with the bike saved; it has ended, and its heartbeat with it.
        val store = link.endSignedInWithTheSessionExpired(device)
        // The next start: its heartbeat over the expired session and its foreground observer, as the app registers it.
        val next = LinkObjects(component = SingletonComponentImpl(ApplicationContextModule(link.context))).also { again = it }
        next.component.deviceSessionBinderProvider.get()
        InstrumentationRegistry.getInstrumentation().runOnMainSync {
            val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
            process.addObserver(next.component.deviceSessionObserverProvider.get() as HeartbeatLifecycleObserver)
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
        Thread.sleep(500)
        // The refresh renews the session.
        runBlocking { store.saveSession(AuthSessionDto(accessToken = "a-new", refreshToken = "r2", expiresIn = 3600, userId = 7), "13800000000") }
        next.awaitState(ConnectionState.CONNECTED, 30_000)
    }
}
