package com.valvivio.novuto

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 6: e-mail login by password or by code; a wrong password is refused. */
@RunWith(RobolectricTestRunner::class)
class EmailLoginActivityTest : AccountTestBase() {
    @Test
    fun passwordLoginByEmailOpensMain() {
        val user = accounts.createUser(email = "rider@example.com", password = "abc12345")
        val screen = launch(EmailLoginActivity::class.java)
        screen.findViewById<EditText>(R.id.edt_email).setText(" rider@example.com ")
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        // A wrong password is refused, and the screen stays for another try.
        screen.findViewById<EditText>(R.id.edt_password).setText("abc12346")
        screen.findViewById<View>(R.id.btn_email_login).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(storedSession())
        assertTrue(screen.findViewById<View>(R.id.btn_email_login).isEnabled)
        screen.findViewById<EditText>(R.id.edt_password).setText("abc12345")
        screen.findViewById<View>(R.id.btn_email_login).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertEquals(user.id, storedSession()?.userId)
    }

    @Test
    fun codeLoginByEmailOpensMain() {
        val user = accounts.createUser(email = "code@example.com", password = "abc12345")
        val screen = launch(EmailLoginActivity::class.java)
        screen.findViewById<View>(R.id.ll_tab_code).performClick()
        screen.findViewById<EditText>(R.id.edt_email).setText("code@example.com")
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        screen.findViewById<View>(R.id.tv_get_code).performClick()
        screen.findViewById<EditText>(R.id.et_code).setText(waitForCode("code@example.com"))
        screen.findViewById<View>(R.id.btn_email_login).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertEquals(user.id, storedSession()?.userId)
        assertTrue(backend.requests.any { it.endsWith("email/login") })
    }

    /** A code that can't be sent offline is told, with no countdown; sent once online, a wrong code is refused: no account, no session. */
    @Test
    fun aCodeNotSentOfflineIsToldAndAWrongCodeIsRefused() {
        val screen = launch(EmailLoginActivity::class.java)
        screen.findViewById<View>(R.id.ll_tab_code).performClick()
        screen.findViewById<EditText>(R.id.edt_email).setText("wrong@example.com")
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        val getCode = screen.findViewById<TextView>(R.id.tv_get_code)
        assertCodeNotSentOffline(screen, getCode, "email/code")
        goOnline()
        getCode.performClick()
        val code = waitForCode("wrong@example.com")
        screen.findViewById<EditText>(R.id.et_code).setText(if (code == "000000") "111111" else "000000")
        screen.findViewById<View>(R.id.btn_email_login).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(accounts.userByEmail("wrong@example.com"))
        assertNull(storedSession())
        assertTrue(screen.findViewById<View>(R.id.btn_email_login).isEnabled)
    }
    /** A field left wrong shows its error, for the shown tab only: a field hidden by a tab switch is not flagged, and the switch clears the other tab's error. */
    @Test
    fun aFieldLeftWrongShowsItsErrorOnlyOnItsOwnTab() {
        val screen = launch(EmailLoginActivity::class.java)
        val email = screen.findViewById<EditText>(R.id.edt_email)
        val password = screen.findViewById<EditText>(R.id.edt_password)
        val code = screen.findViewById<EditText>(R.id.et_code)
        val emailError = screen.findViewById<TextView>(R.id.tv_email_error)
        val passwordError = screen.findViewById<TextView>(R.id.tv_password_error)
        val codeError = screen.findViewById<TextView>(R.id.tv_code_error)
        // A half-typed address is flagged when left, and the flag goes once it is put right.
        assertTrue(email.requestFocus())
        email.setText("rider@")
        leaveFor(password, emailError, "请输入正确的邮箱地址")
        email.setText("rider@example.com")
        assertEquals(View.GONE, emailError.visibility)
        // The password left empty is flagged; leaving it by the code tab flags nothing.
        leaveFor(email, passwordError, "请输入密码")
        assertTrue(password.requestFocus())
        screen.findViewById<View>(R.id.ll_tab_code).performClick()
        assertFalse(password.hasFocus())
        assertEquals(View.GONE, passwordError.visibility)
        // A short code is flagged; leaving it by the password tab flags nothing.
        assertTrue(code.requestFocus())
        code.setText("12")
        leaveFor(email, codeError, screen.getString(R.string.invalid_code_error))
        assertTrue(code.requestFocus())
        screen.findViewById<View>(R.id.ll_tab_password).performClick()
        assertFalse(code.hasFocus())
        assertEquals(View.GONE, codeError.visibility)
        assertEquals(View.GONE, passwordError.visibility)
    }

    /** 获取验证码 for a half-typed address is refused on the screen: no code is asked for, and it is offered again. */
    @Test
    fun aCodeForAHalfTypedAddressIsRefused() {
        val screen = launch(EmailLoginActivity::class.java)
        screen.findViewById<View>(R.id.ll_tab_code).performClick()
        screen.findViewById<EditText>(R.id.edt_email).setText("rider@")
        val getCode = screen.findViewById<TextView>(R.id.tv_get_code)
        getCode.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "请先输入正确的邮箱" }
        assertFalse(backend.requests.any { it.endsWith("email/code") })
        assertEquals(screen.getString(R.string.auth_get_code), getCode.text.toString())
        assertTrue(getCode.isEnabled)
    }

    /** Job 13: with the agreement unticked, login stays off and both login buttons (form and social) are refused; ticked, login turns on. */
    @Test
    fun withoutTheAgreementBothLoginsAreRefused() {
        accounts.createUser(email = "agree@example.com", password = "abc12345")
        val screen = launch(EmailLoginActivity::class.java)
        screen.findViewById<EditText>(R.id.edt_email).setText("agree@example.com")
        screen.findViewById<EditText>(R.id.edt_password).setText("abc12345")
        val login = screen.findViewById<View>(R.id.btn_email_login)
        assertFalse(login.isEnabled)
        login.performClick()
        screen.findViewById<View>(R.id.ll_wechat_login).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(screen.getString(R.string.agreement_not_checked), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        assertTrue(login.isEnabled)
        assertFalse(backend.requests.any { it.endsWith("pwd/login") })
    }
}
