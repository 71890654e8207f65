package com.valvivio.novuto

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.login.SingletonComponentImpl
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.data.auth.AuthRepository
import com.valvivio.novuto.core.data.auth.AuthSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub

/**
 * The account jobs run from the app's start: Robolectric creates the manifest's Application, whose
 * component injects each screen; the backend stand-in plays the server and the SMS/e-mail gateway.
 */
abstract class AccountTestBase {
    companion object {
        /** Started before Robolectric creates the Application, whose component reads the URL. */
        lateinit var backend: BackendStub

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            ignoreEarlierAppsExceptions()
            backend = BackendStub().start()
            System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()

        /**
         * Earlier tests' apps live on in this JVM, coroutines included: Compose's test rule (through
         * kotlinx-coroutines-test's catchNonTestRelatedExceptions) is not to report their stray
         * exceptions as this test's.
         */
        fun ignoreEarlierAppsExceptions() {
            Class.forName("kotlinx.coroutines.test.TestScopeKt")
                .getMethod("setCatchNonTestRelatedExceptions", Boolean::class.javaPrimitiveType).invoke(null, false)
        }
    }

    protected val accounts get() = backend.accounts
    protected val app get() = ApplicationProvider.getApplicationContext<NovutoApplication>()
    private val component get() = app.generatedComponent() as SingletonComponentImpl
    protected val authRepository get() = component.authRepositoryProvider.get() as AuthRepository

    /** The phone loses its connection. */
    fun goOffline() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
    }

    /** The device is online (Robolectric's network has no capabilities of its own), and no one is signed in. */
    @Before
    fun goOnline() {
        backend.requests.clear()
        runBlocking { authRepository.clearSession() }
        reconnect()
    }

    /** The phone has its connection back; whoever is signed in stays. */
    fun reconnect() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, online)
    }

    protected fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Runs the main looper until [done] holds: the backend answers on OkHttp's threads. */
    protected fun waitFor(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("not reached; last toast: " + ShadowToast.getTextOfLatestToast())
    }

    /** The next screen the app starts. */
    protected fun nextScreen(): Intent {
        var next: Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /** Asked for offline, the code is not sent: the screen says so and [button] offers it again, with no countdown. */
    protected fun assertCodeNotSentOffline(screen: Activity, button: TextView, endpoint: String) {
        goOffline()
        button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "请先连接网络" && button.isEnabled }
        assertEquals(screen.getString(R.string.auth_get_code), button.text.toString())
        assertFalse(backend.requests.any { it.endsWith(endpoint) })
    }

    /** Back online, [button] sends the code to [target] and its 60 s countdown starts. */
    protected fun assertCodeSentOnline(screen: Activity, button: TextView, target: String) {
        goOnline()
        button.performClick()
        waitForCode(target)
        waitFor { button.text.toString() == screen.getString(R.string.auth_code_resend_in, 60) }
        assertFalse(button.isEnabled)
    }

    /** Focus moves on to [next]: the field left shows [text] in its [error] line. */
    protected fun leaveFor(next: View, error: TextView, text: String) {
        assertTrue(next.requestFocus())
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(text, error.text.toString())
    }

    protected fun waitForCode(target: String): String {
        waitFor { accounts.lastCode(target) != null }
        return accounts.lastCode(target)!!
    }

    protected fun storedSession(): AuthSession? =
        runBlocking { (component.authDataStoreProvider.get() as AuthDataStore).getSession().first() }
}
