package com.valvivio.novuto

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 8: phone registration by SMS code; a new account then sets its password, a registered phone is sent to login. */
@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest : AccountTestBase() {
    /** Fills the form for [phone] with the code the backend sent (as [typed] types it), ticks both boxes and registers. */
    private fun register(phone: String, typed: (String) -> String = { it }): RegisterActivity {
        val screen = launch(RegisterActivity::class.java)
        screen.findViewById<EditText>(R.id.et_phone).setText(phone)
        screen.findViewById<View>(R.id.tv_get_code).performClick()
        screen.findViewById<EditText>(R.id.et_code).setText(typed(waitForCode(phone)))
        screen.findViewById<CheckBox>(R.id.cb_age).isChecked = true
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        screen.findViewById<View>(R.id.btn_register).performClick()
        return screen
    }

    @Test
    fun newPhoneRegistersByCodeAndGoesOnToSetPassword() {
        register("13900000001")
        val next = nextScreen()
        assertEquals(SetPasswordActivity::class.java.name, next.component?.className)
        assertNotNull(accounts.userByPhone("13900000001"))
        assertEquals(accounts.userByPhone("13900000001")?.id, storedSession()?.userId)
    }

    @Test
    fun registeredPhoneIsSentToLoginWithoutASession() {
        accounts.createUser(phone = "13900000002", password = "secret1")
        val screen = register("13900000002")
        assertEquals(MobileLoginActivity::class.java.name, nextScreen().component?.className)
        assertEquals(app.getString(R.string.mobile_login_arrived), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        assertNull(storedSession())
    }

    /** A wrong code: the server refuses the registration, no account or session is made, and the button is back. */
    @Test
    fun aWrongCodeIsRefusedAndTheFormStaysForAnotherTry() {
        val screen = register("13900000003") { if (it == "000000") "111111" else "000000" }
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(screen.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(accounts.userByPhone("13900000003"))
        assertNull(storedSession())
        // The button is back for another try.
        val button = screen.findViewById<Button>(R.id.btn_register)
        assertTrue(button.isEnabled)
        assertEquals("注册", button.text.toString())
    }

    /** The code can't be sent offline: the form says so and offers it again, with no countdown; once online it is sent. */
    @Test
    fun aCodeThatCannotBeSentOfflineIsToldAndIsSentOnceOnline() {
        val (screen, getCode) = formFor("13900000004")
        assertCodeNotSentOffline(screen, getCode, "sms/code")
        assertCodeSentOnline(screen, getCode, "13900000004")
    }

    /** Each field left wrong shows its error under it, and put right the error goes; 获取验证码 for a wrong phone sends nothing. */
    @Test
    fun aFieldLeftWrongShowsItsErrorAndAWrongPhoneGetsNoCode() {
        val screen = launch(RegisterActivity::class.java)
        val phone = screen.findViewById<EditText>(R.id.et_phone)
        val code = screen.findViewById<EditText>(R.id.et_code)
        val phoneError = screen.findViewById<TextView>(R.id.tv_phone_error)
        val codeError = screen.findViewById<TextView>(R.id.tv_code_error)
        assertTrue(phone.requestFocus())
        phone.setText("1390000")
        leaveFor(code, phoneError, "请输入正确的手机号")
        screen.findViewById<View>(R.id.tv_get_code).performClick()
        assertEquals("请先输入正确的手机号", ShadowToast.getTextOfLatestToast())
        assertFalse(backend.requests.any { it.endsWith("sms/code") })
        code.setText("12")
        leaveFor(phone, codeError, "请输入正确的验证码")
        // Put right, each error goes, and leaving the fields again flags nothing.
        phone.setText("13900000005")
        assertEquals(View.GONE, phoneError.visibility)
        assertTrue(code.requestFocus())
        code.setText("123456")
        assertTrue(phone.requestFocus())
        assertEquals(View.GONE, codeError.visibility)
        assertEquals(View.GONE, phoneError.visibility)
    }

    /** While the 60 s countdown runs, 获取验证码 sends nothing more; once it is over the button is back and sends a new code. */
    @Test
    fun aCodeIsAskedForAgainOnlyOnceTheCountdownIsOver() {
        val (screen, getCode) = formFor("13900000006")
        assertCodeSentOnline(screen, getCode, "13900000006")
        val sent = { backend.requests.count { it.endsWith("sms/code") } }
        getCode.performClick()
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(10) }
        assertEquals(1, sent())
        assertFalse(getCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertTrue(getCode.isEnabled)
        assertEquals(screen.getString(R.string.auth_get_code), getCode.text.toString())
        getCode.performClick()
        waitFor { sent() == 2 }
    }

    /** 注册 is offered only for a valid phone and a 6-digit code with both boxes ticked; the age line's text ticks and unticks its box. */
    @Test
    fun registerIsOfferedOnlyForAValidFormWithBothBoxesTicked() {
        val screen = launch(RegisterActivity::class.java)
        val button = screen.findViewById<Button>(R.id.btn_register)
        val age = screen.findViewById<CheckBox>(R.id.cb_age)
        val ageText = screen.findViewById<View>(R.id.tv_age_text)
        screen.findViewById<EditText>(R.id.et_phone).setText("13900000007")
        screen.findViewById<EditText>(R.id.et_code).setText("12345")
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        ageText.performClick()
        assertTrue(age.isChecked)
        assertFalse(button.isEnabled)
        screen.findViewById<EditText>(R.id.et_code).setText("123456")
        assertTrue(button.isEnabled)
        ageText.performClick()
        assertFalse(age.isChecked)
        assertFalse(button.isEnabled)
        ageText.performClick()
        assertTrue(button.isEnabled)
    }

    /** The form with [phone] typed in, and its 获取验证码. */
    private fun formFor(phone: String): Pair<RegisterActivity, TextView> {
        val screen = launch(RegisterActivity::class.java)
        screen.findViewById<EditText>(R.id.et_phone).setText(phone)
        return screen to screen.findViewById(R.id.tv_get_code)
    }
}
