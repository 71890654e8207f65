package app.net

import android.os.Looper
import app.login.SingletonComponentImpl
import com.valvivio.novuto.AccountTestBase
import com.valvivio.novuto.HomeActivity
import com.valvivio.novuto.core.common.AppError
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import com.valvivio.novuto.core.data.auth.ProfileRepository
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import com.valvivio.novuto.core.network.dto.ProfileCompleteRequest
import kotlinx.coroutines.runBlocking
import app.session.SessionExpiredNotifier
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import result.AppResult

/**
 * Job 4: an expired session through the app's HTTP client, the one its component builds, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SessionRefreshInterceptorTest : AccountTestBase() {
    private val component get() = app.generatedComponent() as SingletonComponentImpl
    private val holder get() = component.authTokenHolderProvider.get() as AuthTokenHolder

    /** Logs in with a password, as the password login screen does, on an account the backend knows. */
    private fun signIn(phone: String): AuthSessionDto {
        accounts.createUser(phone = phone, password = "secret1")
        val login = runBlocking { authRepository.pwdLogin(phone, "secret1", agreementAccepted = true) }
        assertTrue(login.toString(), login is AppResult.Success)
        return (login as AppResult.Success).data
    }

    private fun completeProfile() = runBlocking {
        (component.profileRepositoryProvider.get() as ProfileRepository).completeProfile(ProfileCompleteRequest(nickname = "Lin"))
    }

    private fun refreshCalls() = backend.requests.count { it.endsWith("/api/user/auth/token/refresh") }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        val first = signIn("13800000010")
        backend.accounts.expireAccessTokens()

        val result = completeProfile()

        assertTrue(result.toString(), result is AppResult.Success)
        assertEquals(1, refreshCalls())
        assertEquals(2, backend.requests.count { it.endsWith("/api/user/profile/complete") })
        val saved = storedSession()!!
        assertNotEquals(first.accessToken, saved.accessToken)
        assertEquals(holder.accessToken, saved.accessToken)
        assertEquals("13800000010", saved.phone)
    }

    @Test
    fun failedRefreshHandsBackThe401AndLogsOut() {
        signIn("13800000011")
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
        assertNull(storedSession())
    }

    /** Restarted with the session only on disk: the refresh takes the stored refresh token and the call goes through. */
    @Test
    fun emptyHolderRefreshesWithTheStoredRefreshToken() {
        signIn("13800000014")
        holder.clear()

        val result = completeProfile()
        assertTrue(result.toString(), result is AppResult.Success)
        assertEquals(1, refreshCalls())
        assertEquals(holder.accessToken, storedSession()!!.accessToken)
    }

    /** Two calls that fail together log out once: Home opens a single time. */
    @Test
    fun twoFailedRefreshesLogOutOnce() {
        signIn("13800000015")
        backend.accounts.expireAccessTokens()
        backend.accounts.expireRefreshTokens()

        completeProfile()
        completeProfile()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** Signed out, a call left from the ended session gets 401: there is no session to end, so the sign-in screen open stays. */
    @Test
    fun a401AfterTheSignOutLogsNothingOut() {
        signIn("13800000013")
        runBlocking { authRepository.clearSession() }

        assertEquals(AppError.Business(401, "登录已失效，请重新登录"), (completeProfile() as AppResult.Failure).error)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun authCallsGoOutWithoutTheHeldTokenAndAreNotRefreshed() {
        signIn("13800000012")
        backend.accounts.expireAccessTokens()
        backend.accounts.expireRefreshTokens()

        // A stale access token is still held: the login must not carry it.
        assertTrue(runBlocking { authRepository.pwdLogin("13800000012", "secret1", agreementAccepted = true) } is AppResult.Success)
        backend.accounts.expireRefreshTokens()
        // A 401 from token/refresh itself is the answer, not a reason to refresh.
        val refreshed = runBlocking { authRepository.refreshSession() }
        assertEquals(401, ((refreshed as AppResult.Failure).error as AppError.Business).code)
        assertEquals(1, refreshCalls())
    }

    /** A call whose 401 came back while another call put a new token in place retries with it when its own refresh fails, and ends no session. */
    @Test
    fun aTokenRefreshedMeanwhileIsTakenWhenThisRefreshFails() {
        var token = "old"
        var expired = 0
        val bridge = object : AuthBridge {
            override fun currentAccessToken() = token
            override fun tryRefreshBlocking() = false
        }
        val sent = ArrayList<String?>()
        val client = OkHttpClient.Builder()
            .addInterceptor(SessionRefreshInterceptor(bridge, object : SessionExpiredNotifier { override fun notifyExpired() { expired++ } }))
            .addInterceptor { chain ->
                sent += chain.request().header("Authorization")
                // The first answer is the old token's 401; another call has refreshed while it was out.
                val code = if (sent.size == 1) 401.also { token = "new" } else 200
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("").body("".toResponseBody()).build()
            }.build()
        val request = Request.Builder().url("http://localhost/api/user/profile/complete").header("Authorization", "Bearer old").build()

        assertEquals(200, client.newCall(request).execute().code)
        assertEquals(listOf("Bearer old", "Bearer new"), sent)
        assertEquals(0, expired)
    }
}
