package app.net

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.api.ProfileApi
import com.valvivio.novuto.HomeActivity
import com.valvivio.novuto.core.common.AppError
import com.valvivio.novuto.core.data.auth.ProfileRepository
import com.valvivio.novuto.core.network.dto.ProfileCompleteRequest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import result.AppResult
import stubs.backend.BackendStub

/** Job 4: an expired session through the interceptor stack, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionRefreshInterceptorTest {
    private val backend = BackendStub().start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val net = AppNetwork(app, backend)

    @After
    fun stop() = backend.stop()

    private fun completeProfile() = runBlocking {
        ProfileRepository(net.retrofit.create(ProfileApi::class.java), net.json).completeProfile(ProfileCompleteRequest(nickname = "Lin"))
    }

    private fun refreshCalls() = backend.requests.count { it.endsWith("/api/user/auth/token/refresh") }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        val first = net.signIn()
        backend.accounts.expireAccessTokens()

        val result = completeProfile()

        assertTrue(result.toString(), result is AppResult.Success)
        assertEquals(1, refreshCalls())
        assertEquals(2, backend.requests.count { it.endsWith("/api/user/profile/complete") })
        val saved = runBlocking { net.store.getSession().first() }!!
        assertNotEquals(first.accessToken, saved.accessToken)
        assertEquals(net.holder.accessToken, saved.accessToken)
        assertEquals("13800000000", saved.phone)
    }

    @Test
    fun failedRefreshHandsBackThe401AndLogsOut() {
        net.signIn()
        backend.accounts.expireAccessTokens()
        backend.accounts.expireRefreshTokens()

        val result = completeProfile()

        assertEquals(AppError.Business(401, "登录已失效，请重新登录"), (result as AppResult.Failure).error)
        assertEquals(1, refreshCalls())
        val shadowApp = shadowOf(app)
        // The logout runs on the main thread once the failed call has returned.
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowApp.peekNextStartedActivity() != null) break
            Thread.sleep(10)
        }
        assertEquals(HomeActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
        assertNull(runBlocking { net.store.getSession().first() })
    }

    @Test
    fun authCallsGoOutWithoutTheHeldTokenAndAreNotRefreshed() {
        net.signIn()
        backend.accounts.expireAccessTokens()
        backend.accounts.expireRefreshTokens()

        // A stale access token is still held: the login must not carry it.
        assertTrue(runBlocking { net.auth().pwdLogin("13800000000", "secret1", agreementAccepted = true) } is AppResult.Success)
        backend.accounts.expireRefreshTokens()
        // A 401 from token/refresh itself is the answer, not a reason to refresh.
        val refreshed = runBlocking { net.auth().refreshSession() }
        assertEquals(401, ((refreshed as AppResult.Failure).error as AppError.Business).code)
        assertEquals(1, refreshCalls())
    }
}
