package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.api.AuthApi
import app.api.ProfileApi
import app.logging.InteractionLoggingInterceptor
import app.session.MainThreadSessionExpiredHandler
import app.session.ReauthTrigger
import auth.H5AuthStateWriter
import auth.login.AuthContextHolder
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.HomeActivity
import com.valvivio.novuto.core.common.AppError
import com.valvivio.novuto.core.data.DataModule
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.data.auth.AuthRepository
import com.valvivio.novuto.core.data.auth.AuthSessionBridgeImpl
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import com.valvivio.novuto.core.data.auth.ProfileRepository
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import com.valvivio.novuto.core.network.dto.ProfileCompleteRequest
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import result.AppResult
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.backend.BackendStub

/** The HTTP stack as the Hilt component builds it (SwitchingProvider ids 21-38, 46) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionRefreshInterceptorTest {
    private val backend = BackendStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var holder: AuthTokenHolder
    private lateinit var store: AuthDataStore
    private lateinit var json: Json
    private lateinit var retrofit: Retrofit

    @Before
    fun buildStack() {
        System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        // The device is online (Robolectric's default network has no capabilities).
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, online)
        holder = AuthTokenHolder()
        store = AuthDataStore(context, holder)
        runBlocking { store.clear() }
        json = Json { LambdaDispatcher(0).invoke(this) }
        val connectivity = OfflineInterceptor(NetworkConnectivityChecker(context))
        val language = AcceptLanguageInterceptor(context)
        val logger = AccessLogger(File(context.filesDir, "ble-interactions.log"))
        val authClient = OkHttpClient.Builder().addInterceptor(connectivity).addInterceptor(language)
            .addInterceptor(InteractionLoggingInterceptor(logger))
            .connectTimeout(15L, TimeUnit.SECONDS).readTimeout(15L, TimeUnit.SECONDS).build()
        val tokenSync = MainThreadSessionExpiredHandler(Handler(Looper.getMainLooper()), H5AuthStateWriter(), context)
        val bridge = DataModule.provideAuthSessionBridge(
            AuthSessionBridgeImpl(holder, store, authClient, BuildConfig.apiBaseUrl(), json, tokenSync),
        )
        val reauth = ReauthTrigger(AuthContextHolder(context, store, H5AuthStateWriter()))
        val client = OkHttpClient.Builder()
            .addInterceptor(connectivity)
            .addInterceptor(language)
            .addInterceptor(AuthTokenInterceptor(DataModule.provideAuthTokenProvider(holder)))
            .addInterceptor(SessionRefreshInterceptor(bridge, reauth))
            .addInterceptor(InteractionLoggingInterceptor(logger))
            .addInterceptor(EmptyBodyInterceptor())
            .connectTimeout(15L, TimeUnit.SECONDS).readTimeout(15L, TimeUnit.SECONDS).build()
        retrofit = Retrofit.Builder().client(client).baseUrl(BuildConfig.apiBaseUrl())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType())).build()
    }

    @After
    fun stop() = backend.stop()

    private fun auth() = AuthRepository(retrofit.create(AuthApi::class.java), store, holder, json)

    private fun signIn(): AuthSessionDto {
        backend.accounts.createUser(phone = "13800000000", password = "secret1")
        val login = runBlocking { auth().pwdLogin("13800000000", "secret1", agreementAccepted = true) }
        assertTrue(login.toString(), login is AppResult.Success)
        return (login as AppResult.Success).data
    }

    private fun refreshCalls() = backend.requests.count { it.endsWith("/api/user/auth/token/refresh") }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        val first = signIn()
        backend.accounts.expireAccessTokens()

        val result = runBlocking {
            ProfileRepository(retrofit.create(ProfileApi::class.java), json).completeProfile(ProfileCompleteRequest(nickname = "Lin"))
        }

        assertTrue(result.toString(), result is AppResult.Success)
        assertEquals(1, refreshCalls())
        assertEquals(2, backend.requests.count { it.endsWith("/api/user/profile/complete") })
        val saved = runBlocking { store.getSession().first() }!!
        assertNotEquals(first.accessToken, saved.accessToken)
        assertEquals(holder.accessToken, saved.accessToken)
        assertEquals("13800000000", saved.phone)
    }

    @Test
    fun failedRefreshHandsBackThe401AndLogsOut() {
        signIn()
        backend.accounts.expireAccessTokens()
        backend.accounts.expireRefreshTokens()

        val result = runBlocking {
            ProfileRepository(retrofit.create(ProfileApi::class.java), json).completeProfile(ProfileCompleteRequest(nickname = "Lin"))
        }

        assertEquals(AppError.Business(401, "登录已失效，请重新登录"), (result as AppResult.Failure).error)
        assertEquals(1, refreshCalls())
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (app.peekNextStartedActivity() == null) Thread.sleep(20)
        }
        assertEquals(HomeActivity::class.java.name, app.nextStartedActivity.component?.className)
        assertNull(runBlocking { store.getSession().first() })
    }

    @Test
    fun authCallsGoOutWithoutTheHeldTokenAndAreNotRefreshed() {
        signIn()
        backend.accounts.expireAccessTokens()
        backend.accounts.expireRefreshTokens()

        // A stale access token is still held: the login must not carry it.
        assertTrue(runBlocking { auth().pwdLogin("13800000000", "secret1", agreementAccepted = true) } is AppResult.Success)
        backend.accounts.expireRefreshTokens()
        // A 401 from token/refresh itself is the answer, not a reason to refresh.
        val refreshed = runBlocking { auth().refreshSession() }
        assertEquals(401, ((refreshed as AppResult.Failure).error as AppError.Business).code)
        assertEquals(1, refreshCalls())
    }
}
