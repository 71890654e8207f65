/*
 * Decides at launch whether a stored login session lets the user go straight to MainActivity or
 * must see the login and registration buttons. onCreate makes the system bars transparent, then
 * runs routeFromSession on the lifecycle scope. That reads the stored session, loads its tokens
 * into authTokenHolder and asks authSessionGate for a route at the current time. On a Login route
 * it tries refreshHomeSession. A usable session writes auth state through h5AuthStateWriter and
 * finishes this activity; otherwise the stored session is cleared and the home layout is inflated.
 */
package com.valvivio.novuto

import android.widget.Button
import app.injection.ClickHandler
import app.injection.ClickHandler2
import app.login.HiltBaseActivity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import auth.H5AuthStateWriter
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
class HomeActivity : HiltBaseActivity() {
    @Inject
    lateinit var authDataStore: AuthDataStore

    @Inject
    lateinit var authSessionGate: AuthSessionGate

    @Inject
    lateinit var authRepository: AuthRepository

    @Inject
    lateinit var h5AuthStateWriter: H5AuthStateWriter

    @Inject
    lateinit var authTokenHolder: AuthTokenHolder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content is drawn behind the status and navigation bars, so setting their colors to 0
        // (fully transparent) lets the content show through.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = 0
        window.navigationBarColor = 0

        // 禁用系统强制对比度覆盖，确保透明导航栏背景色（虚拟按键区域）真实生效
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false

        val decorView = window.decorView
        val windowInsetsController = WindowInsetsControllerCompat(window, decorView)
        // A light appearance means dark icons are drawn on both bars.
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        // Reading the session suspends, so routing runs on lifecycleScope; no layout is set until
        // routing fails, so the window shows no content meanwhile.
        lifecycleScope.launch {
            routeFromSession()
        }
    }

    suspend fun routeFromSession(): Boolean {
        // Only the first emitted session is used; any exception from the store is swallowed and
        // treated like having no session, which on a Login route ends at the login buttons.
        val session = runCatching { authDataStore.getSession().first() }.getOrNull()
        if (session != null) {
            authTokenHolder.update(session.accessToken, session.refreshToken)
        }
        // The current wall-clock time is passed so the gate can judge the session against it; a
        // Main route carries its own access token, which is written instead of the stored one.
        val entered = when (val route = authSessionGate.route(session, System.currentTimeMillis())) {
            is AuthSessionRoute.Main -> {
                h5AuthStateWriter.write(this, route.accessToken, "phone", session?.refreshToken)
                true
            }
            AuthSessionRoute.Login -> session.refreshHomeSession()
        }
        if (entered) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return true
        }
        // 无法进入首页时清除本地会话
        if (session != null) {
            // Clearing is best effort: a failure here is ignored and the login buttons are still
            // shown.
            runCatching { authDataStore.clear() }
        }
        showLoginChoices()
        return false
    }

    /** With no session the screen stays and offers login and registration. */
    private fun showLoginChoices() {
        setContentView(R.layout.activity_home)
        val login = findViewById<Button>(R.id.btnHomeLogin)
        login.setOnClickListener(ClickHandler(3, login, this))
        findViewById<Button>(R.id.btnHomeRegister).setOnClickListener(ClickHandler2(this, 2))
    }

    /**
     * Returns true only when a refresh token exists, the repository refresh succeeds and it yields
     * a non-blank access token; e.g. a null session or a refresh token of "  " returns false
     * without calling the repository.
     */
    private suspend fun AuthSession?.refreshHomeSession(): Boolean {
        val refreshToken = this?.refreshToken
        if (refreshToken.isNullOrBlank()) return false
        return when (val result = authRepository.refreshSession()) {
            is AppResultSuccess -> {
                val refreshedAccessToken = result.data.accessToken.orEmpty()
                if (refreshedAccessToken.isBlank()) {
                    false
                } else {
                    h5AuthStateWriter.write(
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
