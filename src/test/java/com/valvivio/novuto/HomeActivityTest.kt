package com.valvivio.novuto

import android.os.Looper
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import app.login.SingletonComponentImpl
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import stubs.backend.BackendStub

/** The launcher: Robolectric creates the manifest's Application, whose component injects HomeActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    companion object {
        private val backend = BackendStub()

        /** Before the Application, whose component builds the HTTP clients, is created for a test. */
        @BeforeClass @JvmStatic
        fun startBackend() {
            backend.start()
            System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.stop()
    }

    @Before
    fun start() {
        // Compose's endless animations would run frames forever on the idling looper: frames wait
        // for the clock, which the test does not advance.
        ShadowChoreographer.setPaused(true)
        // The DataStore outlives one test in this JVM: start each from no stored session.
        runBlocking { store.clear() }
    }

    private val app get() = ApplicationProvider.getApplicationContext<NovutoApplication>()
    private val store get() = (app.generatedComponent() as SingletonComponentImpl).authDataStoreProvider.get() as AuthDataStore

    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun storedSessionOpensMainActivity() {
        runBlocking { store.saveSession(AuthSessionDto(accessToken = "a1", refreshToken = "r1", expiresIn = 3600, userId = 7), "13800000000") }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { home.isFinishing }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertFalse(main.isFinishing)
    }

    @Test
    fun sessionWithoutAccessTokenThatCannotRefreshIsClearedAndHomeStays() {
        runBlocking { store.saveSession(AuthSessionDto(refreshToken = "not-issued"), "13800000000") }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor { runBlocking { store.getSession().first() } == null }
        assertNull(runBlocking { store.getSession().first() })
        assertFalse(home.isFinishing)
        assertTrue(shadowOf(app).nextStartedActivity == null)
        // The screen offers login and registration instead.
        waitFor { home.findViewById<Button>(R.id.btnHomeLogin) != null }
        home.findViewById<Button>(R.id.btnHomeLogin).performClick()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MobileLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        home.findViewById<Button>(R.id.btnHomeRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
