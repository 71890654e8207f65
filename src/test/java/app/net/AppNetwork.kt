package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import app.api.AuthApi
import app.logging.InteractionLoggingInterceptor
import app.session.MainThreadSessionExpiredHandler
import app.session.ReauthTrigger
import auth.H5AuthStateWriter
import auth.login.AuthContextHolder
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.core.data.DataModule
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.data.auth.AuthRepository
import com.valvivio.novuto.core.data.auth.AuthSessionBridgeImpl
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import result.AppResult
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.backend.BackendStub

/**
 * The app's HTTP objects built as the Hilt component builds them (SwitchingProvider ids 21-38, 46),
 * with the base URL pointed at [backend], on an online device, and no session stored.
 */
class AppNetwork(context: Context, private val backend: BackendStub) {
    val holder = AuthTokenHolder()
    val store = AuthDataStore(context, holder)
    val json = Json { LambdaDispatcher(0).invoke(this) }
    val retrofit: Retrofit

    init {
        System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        runBlocking { store.clear() }
        // Robolectric's default network has no capabilities: the device is made online.
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, online)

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

    fun auth() = AuthRepository(retrofit.create(AuthApi::class.java), store, holder, json)

    /** Logs in with a password, as the password login screen does, on an account the backend knows. */
    fun signIn(phone: String = "13800000000", password: String = "secret1"): AuthSessionDto {
        backend.accounts.createUser(phone = phone, password = password)
        val login = runBlocking { auth().pwdLogin(phone, password, agreementAccepted = true) }
        assertTrue(login.toString(), login is AppResult.Success)
        return (login as AppResult.Success).data
    }
}
