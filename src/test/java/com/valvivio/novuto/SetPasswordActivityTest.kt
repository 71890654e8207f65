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

/** Job 11: an account signed in by code sets its password, then goes on to main, or a new one to the guide. */
@RunWith(RobolectricTestRunner::class)
class SetPasswordActivityTest : AccountTestBase() {
    @Test
    fun passwordIsSetOnTheAccount() {
        val user = accounts.createUser(phone = "13700000001")
        runBlocking {
            authRepository.sendSmsCode("13700000001")
            authRepository.smsLogin("13700000001", accounts.lastCode("13700000001")!!, true)
        }
        val screen = launch(SetPasswordActivity::class.java, Intent().putExtra("novuto.setpwd.is_new_user", false))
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
        runBlocking {
            authRepository.sendSmsCode("13700000002")
            authRepository.smsLogin("13700000002", accounts.lastCode("13700000002")!!, true)
        }
        val screen = launch(SetPasswordActivity::class.java, Intent().putExtra("novuto.setpwd.is_new_user", true))
        screen.findViewById<EditText>(R.id.set_password_field).setText("abc12345")
        screen.findViewById<EditText>(R.id.set_confirm_password_field).setText("abc12345")
        screen.findViewById<View>(R.id.set_confirm_button).performClick()
        val next = nextScreen()
        assertEquals("com.valvivio.novuto.guide.GuideActivity", next.component?.className)
        assertEquals(1, next.getIntExtra("novuto.guide.completion_destination", 0))
    }
}
