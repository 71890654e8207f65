package app.session

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.valvivio.novuto.AccountTestBase
import com.valvivio.novuto.HomeActivity
import com.valvivio.novuto.R
import com.valvivio.novuto.SetPasswordActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4: a call whose session can no longer be refreshed logs out and restarts at HomeActivity. */
@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest : AccountTestBase() {
    @Test
    fun unrefreshableSessionLogsOutToHome() {
        val user = accounts.createUser(phone = "13400000001")
        runBlocking {
            authRepository.sendSmsCode("13400000001")
            authRepository.smsLogin("13400000001", accounts.lastCode("13400000001")!!, true)
        }
        assertNotNull(storedSession())
        // Expiring the refresh tokens too, not just the access tokens, leaves the session with no
        // way to be renewed.
        accounts.expireAccessTokens()
        accounts.expireRefreshTokens()

        val screen = launch(SetPasswordActivity::class.java)
        screen.findViewById<EditText>(R.id.set_password_field).setText("abc12345")
        screen.findViewById<EditText>(R.id.set_confirm_password_field).setText("abc12345")
        screen.findViewById<View>(R.id.set_confirm_button).performClick()

        val next = nextScreen()
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        // Masking the flags checks that both are set, whatever other flags the intent carries.
        val restart = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(restart, next.flags and restart)
        // This polls because the session may still be stored when the restart intent appears.
        waitFor { storedSession() == null }
        // The password was never saved because the call that would set it failed.
        assertEquals(null, user.password)
    }
}
