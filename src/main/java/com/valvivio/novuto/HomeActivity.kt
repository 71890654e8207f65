package com.valvivio.novuto

import C.j_2
import F2.G_2
import K1.s0_2
import K1.u0_2
import K1.x_2
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.amap.api.col._3nsl.Q_2
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.data.auth.AuthRepository
import com.valvivio.novuto.core.data.auth.AuthSession
import com.valvivio.novuto.core.data.auth.AuthSessionGate
import com.valvivio.novuto.core.data.auth.AuthSessionRoute
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import result.AppResultFailure
import result.AppResultSuccess

@AndroidEntryPoint
class HomeActivity : ComponentActivity() {
    @Inject
    lateinit var authDataStore: AuthDataStore

    @Inject
    lateinit var authSessionGate: AuthSessionGate

    @Inject
    lateinit var authRepository: AuthRepository

    @Inject
    lateinit var h5AuthStateWriter: Q_2

    @Inject
    lateinit var authTokenHolder: AuthTokenHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        j_2.F(window, false)
        // A value of 0 makes both bars fully transparent.
        window.statusBarColor = 0
        window.navigationBarColor = 0

        // 禁用系统强制对比度覆盖，确保透明导航栏背景色（虚拟按键区域）真实生效
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false

        val decorView = window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            x_2(decorView).b = decorView
        }
        val windowInsetsController: G_2 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            u0_2(window)
        } else {
            s0_2(window)
        }
        windowInsetsController.L(true)
        windowInsetsController.K(true)

        lifecycleScope.launch {
            routeFromSession()
        }
    }

    private suspend fun routeFromSession(): Boolean {
        // A failed or empty read of the stored session counts as no session, so routing still goes
        // ahead instead of the coroutine throwing.
        val session = runCatching { authDataStore.getSession().first() }.getOrNull()
        if (session != null) {
            // Stored tokens go into the holder before the gate or any refresh call runs.
            authTokenHolder.update(session.accessToken, session.refreshToken)
        }
        val entered = when (val route = authSessionGate.route(session, System.currentTimeMillis())) {
            is AuthSessionRoute.Main -> {
                h5AuthStateWriter.v(this, route.accessToken, "phone", session?.refreshToken)
                true
            }
            // The Login route still tries one refresh. The local session is cleared below only if
            // that refresh also fails.
            AuthSessionRoute.Login -> session.refreshHomeSession()
        }
        if (entered) {
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing keeps this screen out of the back stack once MainActivity is shown.
            finish()
            return true
        }
        // 无法进入首页时清除本地会话
        if (session != null) {
            // Clearing is best effort. A failure here is ignored and the activity stays on screen.
            runCatching { authDataStore.clear() }
        }
        return false
    }

    private suspend fun AuthSession?.refreshHomeSession(): Boolean {
        val refreshToken = this?.refreshToken
        // Without a refresh token there is nothing to refresh, so no request is sent.
        if (refreshToken.isNullOrBlank()) return false
        return when (val result = authRepository.refreshSession()) {
            is AppResultSuccess -> {
                val refreshedAccessToken = result.data.accessToken.orEmpty()
                // A successful response with a blank access token counts as failure, so the
                // session gets cleared.
                if (refreshedAccessToken.isBlank()) {
                    false
                } else {
                    h5AuthStateWriter.v(
                        this@HomeActivity,
                        refreshedAccessToken,
                        "phone",
                        result.data.refreshToken ?: refreshToken
                    )
                    true
                }
            }
            is AppResultFailure -> false
        }
    }
}
