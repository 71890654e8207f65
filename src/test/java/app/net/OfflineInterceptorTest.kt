package app.net

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.valvivio.novuto.core.common.AppError
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import result.AppResult
import stubs.backend.BackendStub

/** Without an internet connection a call fails at once with the "connect first" message and never leaves the device. */
@RunWith(RobolectricTestRunner::class)
class OfflineInterceptorTest {
    private val backend = BackendStub().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val net = AppNetwork(context, backend)

    @After
    fun stop() = backend.stop()

    @Test
    fun offlineLoginFailsWithoutAnyRequest() {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())

        val result = runBlocking { net.auth().sendSmsCode("13800000000") }

        assertEquals(AppError.Network(-1, "请先连接网络"), (result as AppResult.Failure).error)
        assertEquals(emptyList<String>(), backend.requests)
    }

    /** With no active network at all (not merely one without internet) the call is refused the same way before it leaves. */
    @Test
    fun noActiveNetworkAtAllFailsWithoutAnyRequest() {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setDefaultNetworkActive(false)
        assertEquals(null, manager.activeNetwork)

        val result = runBlocking { net.auth().sendSmsCode("13800000000") }

        assertEquals(AppError.Network(-1, "请先连接网络"), (result as AppResult.Failure).error)
        assertEquals(emptyList<String>(), backend.requests)
    }

    /** Online, a backend that takes the call but never answers it: after the client's 15 s the call fails as a timeout, not as "connect first". */
    @Test
    fun unansweredCallFailsAsATimeout() {
        val result = synchronized(backend.lock) { runBlocking { net.auth().sendSmsCode("13800000000") } }

        assertEquals(AppError.Network(-1, "网络超时，请稍后重试"), (result as AppResult.Failure).error)
        assertEquals(listOf("POST /app/api/user/auth/sms/code"), backend.requests)
    }
}
