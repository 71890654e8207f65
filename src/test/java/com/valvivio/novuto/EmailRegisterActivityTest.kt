package com.valvivio.novuto

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 7: e-mail registration: address and password, then the mailed code (asked for again once), then the guide. */
@RunWith(RobolectricTestRunner::class)
class EmailRegisterActivityTest : AccountTestBase() {
    /** Fills the form for [email] with a valid password, ticks both boxes and registers: the code screen it opens. */
    private fun codeScreenFor(email: String): EmailRegisterCodeActivity {
        val form = launch(EmailRegisterActivity::class.java)
        form.findViewById<EditText>(R.id.et_email).setText(email)
        form.findViewById<EditText>(R.id.et_password).setText("abc12345")
        form.findViewById<EditText>(R.id.et_confirm_password).setText("abc12345")
        form.findViewById<CheckBox>(R.id.cb_age).isChecked = true
        form.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        form.findViewById<View>(R.id.btn_register).performClick()
        return launch(EmailRegisterCodeActivity::class.java, nextScreen())
    }

    @Test
    fun newEmailAccountIsCreatedWithItsPasswordAndGoesToTheGuide() {
        // The e-mail login's 注册 opens the form.
        launch(EmailLoginActivity::class.java).findViewById<View>(R.id.tv_go_register).performClick()
        val opened = nextScreen()
        assertEquals(EmailRegisterActivity::class.java.name, opened.component?.className)
        val form = launch(EmailRegisterActivity::class.java, opened)
        form.findViewById<EditText>(R.id.et_password).setText("abc12345")
        form.findViewById<EditText>(R.id.et_confirm_password).setText("abc12345")
        form.findViewById<CheckBox>(R.id.cb_age).isChecked = true
        form.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        // An address that is already registered is refused on the form.
        accounts.createUser(email = "old@example.com")
        form.findViewById<EditText>(R.id.et_email).setText("old@example.com")
        form.findViewById<View>(R.id.btn_register).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "该邮箱已注册" }
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(form.findViewById<View>(R.id.btn_register).isEnabled)
        form.findViewById<EditText>(R.id.et_email).setText("new@example.com")
        form.findViewById<View>(R.id.btn_register).performClick()
        val codeIntent = nextScreen()
        assertEquals(EmailRegisterCodeActivity::class.java.name, codeIntent.component?.className)
        assertEquals("new@example.com", codeIntent.getStringExtra("email"))

        val codeController = Robolectric.buildActivity(EmailRegisterCodeActivity::class.java, codeIntent).setup()
        // A code asked for again, once the screen's 60 s countdown is over, replaces the first, and
        // is sent with the form's password.
        val first = waitForCode("new@example.com")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(codeController.get().findViewById<View>(R.id.tv_resend_code).isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // The screen recreated (dark mode, font size) after the countdown: no new countdown.
        codeController.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val codeScreen = codeController.get()
        val resend = codeScreen.findViewById<View>(R.id.tv_resend_code)
        assertTrue(resend.isEnabled)
        resend.performClick()
        waitFor { accounts.lastCode("new@example.com") != first }
        codeScreen.findViewById<EditText>(R.id.et_code).setText(accounts.lastCode("new@example.com"))
        codeScreen.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("com.valvivio.novuto.guide.GuideActivity", nextScreen().component?.className)
        val user = accounts.userByEmail("new@example.com")!!
        assertEquals("abc12345", user.password)
        assertEquals(user.id, storedSession()?.userId)
    }

    /** On the code screen a wrong code is refused (no account, no session, 确认 back), and a code asked for again offline is told, with no countdown. */
    @Test
    fun aWrongCodeIsRefusedAndACodeNotSentOfflineIsTold() {
        val codeScreen = codeScreenFor("wrong@example.com")
        val code = waitForCode("wrong@example.com")
        codeScreen.findViewById<EditText>(R.id.et_code).setText(if (code == "000000") "111111" else "000000")
        val confirm = codeScreen.findViewById<Button>(R.id.btn_confirm)
        confirm.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(accounts.userByEmail("wrong@example.com"))
        assertNull(storedSession())
        assertTrue(confirm.isEnabled)
        assertEquals("确认", confirm.text.toString())
        // Once the countdown is over, a code asked for offline is told and offered again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val resend = codeScreen.findViewById<TextView>(R.id.tv_resend_code)
        backend.requests.clear()
        assertCodeNotSentOffline(codeScreen, resend, "email/code")
        assertEquals(code, accounts.lastCode("wrong@example.com"))
    }
    /** Each field left wrong shows its error under it; put right, the error goes, the confirmation's once it matches a corrected password. */
    @Test
    fun aFieldLeftWrongShowsItsErrorAndPutRightHidesIt() {
        val form = launch(EmailRegisterActivity::class.java)
        val email = form.findViewById<EditText>(R.id.et_email)
        val password = form.findViewById<EditText>(R.id.et_password)
        val confirm = form.findViewById<EditText>(R.id.et_confirm_password)
        val emailError = form.findViewById<TextView>(R.id.tv_email_error)
        val passwordError = form.findViewById<TextView>(R.id.tv_password_error)
        val confirmError = form.findViewById<TextView>(R.id.tv_confirm_password_error)
        assertTrue(email.requestFocus())
        email.setText("new@")
        leaveFor(password, emailError, "请输入正确的邮箱地址")
        // A password with no digit.
        password.setText("abcdefgh")
        leaveFor(confirm, passwordError, "密码需 8-32 位且同时包含字母和数字")
        confirm.setText("abc12345")
        leaveFor(email, confirmError, "两次输入的密码不一致")
        // Put right and left again: no error; the confirmation's goes when it is left matching the new password.
        email.setText("new@example.com")
        assertTrue(password.requestFocus())
        password.setText("abc12345")
        leaveFor(confirm, confirmError, "两次输入的密码不一致")
        assertTrue(email.requestFocus())
        assertEquals(View.GONE, emailError.visibility)
        assertEquals(View.GONE, passwordError.visibility)
        assertEquals(View.GONE, confirmError.visibility)
        assertEquals("", confirmError.text.toString())
    }

    /** On the code screen a short code left (for 获取验证码, once the countdown is over) shows its error; a full code hides it. */
    @Test
    fun aShortCodeLeftOnTheCodeScreenShowsItsError() {
        val codeScreen = codeScreenFor("focus@example.com")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val code = codeScreen.findViewById<EditText>(R.id.et_code)
        val codeError = codeScreen.findViewById<TextView>(R.id.tv_code_error)
        val resend = codeScreen.findViewById<TextView>(R.id.tv_resend_code)
        assertTrue(code.requestFocus())
        code.setText("12")
        leaveFor(resend, codeError, "请输入正确的验证码")
        assertTrue(code.requestFocus())
        code.setText("123456")
        assertTrue(resend.requestFocus())
        assertEquals(View.GONE, codeError.visibility)
    }

    /** The code screen opened with no address, none passed and none in the draft, says so and closes. */
    @Test
    fun theCodeScreenWithNoAddressSaysSoAndCloses() {
        val codeScreen = launch(EmailRegisterCodeActivity::class.java)
        assertEquals("参数错误：缺少邮箱", ShadowToast.getTextOfLatestToast())
        assertTrue(codeScreen.isFinishing)
    }
}
