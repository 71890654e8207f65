package com.valvivio.novuto

import android.content.Intent
import android.view.View
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 11: an account signed in by code sets its password, then goes on to main, or a new one to the guide. */
@RunWith(RobolectricTestRunner::class)
class SetPasswordActivityTest : AccountTestBase() {
    @Test
    fun passwordIsSetOnTheAccount() {
        val user = accounts.createUser(phone = "13700000001")
        val screen = signedInByCode("13700000001", newUser = false)
        val confirm = screen.findViewById<View>(R.id.set_confirm_button)
        // The button waits for a password with letters and digits, confirmed exactly.
        assertFalse(confirm.isEnabled)
        screen.findViewById<EditText>(R.id.set_password_field).setText("abcdefgh")
        screen.findViewById<EditText>(R.id.set_confirm_password_field).setText("abcdefgh")
        assertFalse(confirm.isEnabled)
        // A space inside counts like any other character (the screens check passwords as typed).
        screen.findViewById<EditText>(R.id.set_password_field).setText("abc 12345")
        assertFalse(confirm.isEnabled)
        screen.findViewById<EditText>(R.id.set_confirm_password_field).setText("abc 12345")
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertEquals("abc 12345", user.password)
    }

    @Test
    fun newAccountGoesOnToTheGuide() {
        accounts.createUser(phone = "13700000002")
        val screen = signedInByCode("13700000002", newUser = true)
        screen.findViewById<EditText>(R.id.set_password_field).setText("abc12345")
        screen.findViewById<EditText>(R.id.set_confirm_password_field).setText("abc12345")
        screen.findViewById<View>(R.id.set_confirm_button).performClick()
        val next = nextScreen()
        assertEquals("com.valvivio.novuto.guide.GuideActivity", next.component?.className)
        assertEquals(1, next.getIntExtra("novuto.guide.completion_destination", 0))
    }

    @Test
    fun offlinePasswordIsKeptForAnotherTry() {
        val user = accounts.createUser(phone = "13700000003")
        val screen = signedInByCode("13700000003", newUser = false)
        screen.findViewById<EditText>(R.id.set_password_field).setText("abc12345")
        screen.findViewById<EditText>(R.id.set_confirm_password_field).setText("abc12345")
        val confirm = screen.findViewById<View>(R.id.set_confirm_button)
        // Offline, nothing is sent: the screen says so and stays, with the form as typed.
        goOffline()
        confirm.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "请先连接网络" }
        assertFalse(screen.isFinishing)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        assertFalse(backend.requests.any { it.endsWith("api/user/account/password") })
        assertTrue(confirm.isEnabled)
        // Back online, the same button sets it.
        reconnect()
        confirm.performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertEquals("abc12345", user.password)
    }

    /** Signs [phone] in by SMS code and opens the screen that sets its password. */
    private fun signedInByCode(phone: String, newUser: Boolean): SetPasswordActivity {
        runBlocking {
            authRepository.sendSmsCode(phone)
            authRepository.smsLogin(phone, accounts.lastCode(phone)!!, true)
        }
        return launch(SetPasswordActivity::class.java, Intent().putExtra("novuto.setpwd.is_new_user", newUser))
    }
}
