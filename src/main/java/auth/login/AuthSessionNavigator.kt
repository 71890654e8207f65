/*
 * Finishes a successful login by storing the session's tokens and then replacing the current
 * screen with the next one. navigateAfterLogin first updates AuthTokenHolder, clears the
 * coordinator's registered flag under its lock, and writes the session through H5AuthStateWriter,
 * always in that order. It then picks one destination intent from the session flags, starts it
 * with a fixed transition and finishes the calling activity.
 */
package auth.login

import android.app.Activity
import android.content.Intent
import auth.H5AuthStateWriter
import com.valvivio.novuto.BindPhoneActivity
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.SetPasswordActivity
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import com.valvivio.novuto.core.network.dto.AuthSessionDto
import com.valvivio.novuto.guide.GuideActivity

class AuthSessionNavigator(
    private val sessionStore: H5AuthStateWriter,
    private val authTokenHolder: AuthTokenHolder,
    private val sessionExpiredCoordinator: AuthContextHolder,
) {
    suspend fun navigateAfterLogin(
        activity: Activity,
        session: AuthSessionDto,
        mode: String,
        isFirstSmsSession: Boolean,
    ) {
        val accessToken = session.accessToken.orEmpty()
        // A null or blank access token returns before anything is stored or started, and the
        // calling activity stays open.
        if (accessToken.isBlank()) return
        authTokenHolder.update(accessToken, session.refreshToken)
        // The flag is written inside the coordinator's own lock, so other code reading it under
        // the same lock sees a consistent value.
        synchronized(sessionExpiredCoordinator.lock) { sessionExpiredCoordinator.registered = false }
        sessionStore.write(activity, accessToken, mode, session.refreshToken)

        // Branches are checked in order and the first match wins. For example, needPhoneBind=true
        // together with needPasswordSet=true opens BindPhoneActivity only.
        val nextIntent =
            if (session.needPhoneBind == true) {
                Intent(activity, BindPhoneActivity::class.java).apply {
                    putExtra("novuto.bind.mode", mode)
                    putExtra(
                        "novuto.bind.agreement",
                        isFirstSmsSession,
                    )
                    putExtra(
                        "novuto.bind.is_new_user",
                        session.isNewUser == true,
                    )
                }
            } else if (session.needPasswordSet == true && !mode.contains("wechat")) {
                Intent(activity, SetPasswordActivity::class.java).apply {
                    putExtra("novuto.setpwd.mode", mode)
                    putExtra(
                        "novuto.setpwd.is_new_user",
                        session.isNewUser == true,
                    )
                }
            } else if (session.isNewUser == true) {
                Intent(activity, GuideActivity::class.java).apply {
                    putExtra(
                        "novuto.guide.completion_destination",
                        1,
                    )
                }
            } else {
                Intent(activity, MainActivity::class.java)
            }

        activity.startActivity(nextIntent)
        activity.overridePendingTransition(
            2130772000,
            2130772001,
        )
        // Finishing after startActivity removes the login screen from the back stack.
        activity.finish()
    }
}
