package com.valvivio.novuto

import android.widget.Button
import app.login.SingletonComponentImpl
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The launcher: Robolectric creates the manifest's Application, whose component injects HomeActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : AccountTestBase() {
    private val store get() = (app.generatedComponent() as SingletonComponentImpl).authDataStoreProvider.get() as AuthDataStore

    @Before
    fun start() {
        // Compose's endless animations would run frames forever on the idling looper: frames wait
        // for the clock, which the test does not advance.
        ShadowChoreographer.setPaused(true)
        // The DataStore outlives one test in this JVM: start each from no stored session.
        runBlocking { store.clear() }
    }

    @Test
    fun storedSessionOpensMainActivity() {
        runBlocking { store.saveSession(AuthSessionDto(accessToken = "a1", refreshToken = "r1", expiresIn = 3600, userId = 7), "13800000000") }
        val home = launch(HomeActivity::class.java)
        waitFor { home.isFinishing }
        val next = nextScreen()
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertFalse(main.isFinishing)
    }

    /** A session whose access token expired a moment ago, with [refreshToken] to renew it. */
    private fun storeExpiredSession(refreshToken: String?) {
        runBlocking { store.saveSession(AuthSessionDto(accessToken = "a-old", refreshToken = refreshToken, expiresIn = 1), "13800000000") }
        Thread.sleep(1_100)
    }

    @Test
    fun expiredSessionIsRefreshedAndOpensMainActivity() {
        accounts.createUser(phone = "13800000011", password = "secret1")
        runBlocking { authRepository.pwdLogin("13800000011", "secret1", true) }
        storeExpiredSession(storedSession()!!.refreshToken)
        val home = launch(HomeActivity::class.java)
        waitFor { home.isFinishing }
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        // The renewed session is the one stored.
        assertNotEquals("a-old", storedSession()!!.accessToken)
    }

    @Test
    fun expiredSessionThatCannotRefreshIsClearedAndHomeStays() {
        storeExpiredSession("not-issued")
        val home = launch(HomeActivity::class.java)
        waitFor { storedSession() == null }
        assertFalse(home.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        // The screen offers login and registration instead.
        waitFor { home.findViewById<Button>(R.id.btnHomeLogin) != null }
        home.findViewById<Button>(R.id.btnHomeLogin).performClick()
        assertEquals(MobileLoginActivity::class.java.name, nextScreen().component?.className)
        home.findViewById<Button>(R.id.btnHomeRegister).performClick()
        assertEquals(RegisterActivity::class.java.name, nextScreen().component?.className)
    }
}
