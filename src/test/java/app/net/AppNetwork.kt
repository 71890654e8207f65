package app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.login.SingletonComponentImpl
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.data.auth.AuthRepository
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import dagger.hilt.android.internal.modules.ApplicationContextModule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import result.AppResult
import retrofit2.Retrofit
import stubs.backend.BackendStub

/**
 * The app's HTTP objects from its Hilt component, built as the Application builds its own once the
 * base URL points at [backend] (the Application's was built before the test chose a backend), on an
 * online device, and no session stored.
 */
class AppNetwork(context: Context, private val backend: BackendStub) {
    private val component: SingletonComponentImpl
    val holder: AuthTokenHolder
    val store: AuthDataStore
    val json: Json
    val retrofit: Retrofit

    init {
        System.setProperty(BuildConfig.BACKEND_URL_PROPERTY, backend.baseUrl())
        component = SingletonComponentImpl(ApplicationContextModule(context.applicationContext))
        holder = component.authTokenHolderProvider.get() as AuthTokenHolder
        store = component.authDataStoreProvider.get() as AuthDataStore
        json = component.jsonProvider.get() as Json
        retrofit = component.retrofitProvider.get() as Retrofit
        runBlocking { store.clear() }
        // Robolectric's default network has no capabilities: the device is made online.
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, online)
    }

    fun auth() = component.authRepositoryProvider.get() as AuthRepository

    /** Logs in with a password, as the password login screen does, on an account the backend knows. */
    fun signIn(phone: String = "13800000000", password: String = "secret1"): AuthSessionDto {
        backend.accounts.createUser(phone = phone, password = password)
        val login = runBlocking { auth().pwdLogin(phone, password, agreementAccepted = true) }
        assertTrue(login.toString(), login is AppResult.Success)
        return (login as AppResult.Success).data
    }
}
