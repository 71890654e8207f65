package com.valvivio.novuto

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.screens.showKeyboard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.ApiError

/** Job 5: phone login by password and by SMS code (the second also registers a new phone). */
@RunWith(RobolectricTestRunner::class)
class MobileLoginActivityTest : AccountTestBase() {
    /** A user whose password is abc12345, and the login screen with [phone] and [secret] typed in. */
    private fun userTyping(phone: String, secret: String): MobileLoginActivity {
        accounts.createUser(phone = phone, password = "abc12345")
        return launch(MobileLoginActivity::class.java).apply { fill(phone, secret) }
    }

    private fun MobileLoginActivity.fill(phone: String, secret: String) {
        findViewById<EditText>(R.id.mPhoneInput).setText(phone)
        findViewById<EditText>(if (isPasswordMode) R.id.mPasswordInput else R.id.mCodeInput).setText(secret)
        findViewById<CheckBox>(R.id.mAgreementCheckbox).isChecked = true
    }

    @Test
    fun passwordLoginOfAnExistingUserOpensMain() {
        val user = accounts.createUser(phone = "13800000001", password = "abc12345")
        val screen = launch(MobileLoginActivity::class.java)
        screen.fill("13800000001", "abc12345")
        screen.findViewById<android.view.View>(R.id.mBtnLogin).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertEquals(user.id, storedSession()?.userId)
        assertTrue(screen.isFinishing)
        // The next login screen offers the phone that signed in (saved_phone).
        assertEquals("13800000001", launch(MobileLoginActivity::class.java).findViewById<EditText>(R.id.mPhoneInput).text.toString())
    }

    /** A wrong password is refused with the server's reason: no session, no saved phone, and the button is back for another try. */
    @Test
    fun aWrongPasswordIsRefusedAndTheScreenStays() {
        val screen = userTyping("13800000006", "abc12346")
        val login = screen.findViewById<TextView>(R.id.mBtnLogin)
        login.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "账号或密码错误" }
        assertTrue(backend.requests.any { it.endsWith("pwd/login") })
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(storedSession())
        assertFalse(screen.isFinishing)
        assertTrue(login.isEnabled)
        assertEquals("登录", login.text.toString())
        assertEquals("", launch(MobileLoginActivity::class.java).findViewById<EditText>(R.id.mPhoneInput).text.toString())
    }

    @Test
    fun smsCodeLoginOfANewPhoneGoesOnToSetPassword() {
        val screen = launch(MobileLoginActivity::class.java)
        screen.findViewById<android.view.View>(R.id.mTabCode).performClick()
        // The code tab shows its underline.
        assertEquals(1f, screen.findViewById<android.view.View>(R.id.mTabCodeIndicator).alpha)
        screen.findViewById<EditText>(R.id.mPhoneInput).setText("13800000002")
        screen.findViewById<android.view.View>(R.id.mBtnGetCode).performClick()
        screen.fill("13800000002", waitForCode("13800000002"))
        screen.findViewById<android.view.View>(R.id.mBtnLogin).performClick()
        val next = nextScreen()
        assertEquals(SetPasswordActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("novuto.setpwd.is_new_user", false))
        assertEquals(accounts.userByPhone("13800000002")?.id, storedSession()?.userId)
    }

    /** Typing keeps the fields' borders: the focused field's stays focused, the others plain. */
    @Test
    fun typingKeepsTheFieldBorders() {
        val screen = launch(MobileLoginActivity::class.java)
        val phone = screen.findViewById<EditText>(R.id.mPhoneInput)
        phone.requestFocus()
        phone.setText("1")
        assertEquals(R.drawable.a_novuto_auth_input_focused, shadowOf(screen.findViewById<View>(R.id.mPhoneInputContainer).background).createdFromResId)
        assertEquals(R.drawable.a_novuto_auth_input, shadowOf(screen.findViewById<View>(R.id.mPasswordInputContainer).background).createdFromResId)
    }

    /** The screen draws edge to edge, so its form ends above the keyboard only by the screen's own padding. */
    @Test
    fun theFormEndsAboveTheKeyboard() {
        val screen = launch(MobileLoginActivity::class.java)
        val content = screen.findViewById<ViewGroup>(android.R.id.content)
        showKeyboard(content, 300)
        waitFor { !content.isLayoutRequested }
        val form = content.getChildAt(0)
        val at = IntArray(2).also { form.getLocationInWindow(it) }
        assertTrue(at[1] + form.height <= screen.window.decorView.height - 300)
    }

    @Test
    fun invalidPhoneAndWrongCodeAreRefused() {
        val screen = launch(MobileLoginActivity::class.java)
        screen.fill("1380000", "abc12345")
        screen.findViewById<android.view.View>(R.id.mBtnLogin).performClick()
        assertEquals(screen.getString(R.string.invalid_phone_error), ShadowToast.getTextOfLatestToast())

        screen.findViewById<android.view.View>(R.id.mTabCode).performClick()
        screen.findViewById<EditText>(R.id.mPhoneInput).setText("13800000003")
        screen.findViewById<android.view.View>(R.id.mBtnGetCode).performClick()
        val code = waitForCode("13800000003")
        screen.fill("13800000003", if (code == "000000") "111111" else "000000")
        screen.findViewById<android.view.View>(R.id.mBtnLogin).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(accounts.userByPhone("13800000003"))
        assertFalse(screen.isFinishing)
        assertFalse(backend.requests.any { it.endsWith("pwd/login") })
    }

    /** The code can't be sent offline: the screen says so and offers it again; once online it is sent and the countdown starts. */
    @Test
    fun aCodeThatCannotBeSentOfflineIsToldAndIsSentOnceOnline() {
        val screen = launch(MobileLoginActivity::class.java)
        screen.findViewById<android.view.View>(R.id.mTabCode).performClick()
        screen.findViewById<EditText>(R.id.mPhoneInput).setText("13800000004")
        val getCode = screen.findViewById<TextView>(R.id.mBtnGetCode)
        assertCodeNotSentOffline(screen, getCode, "sms/code")
        assertCodeSentOnline(screen, getCode, "13800000004")
    }

    /** The server refuses to send the code (HTTP 503, its SMS gateway down): its reason is shown and the code is offered again, with no countdown. */
    @Test
    fun aCodeTheServerRefusesToSendIsToldWithItsReason() {
        accounts.onCodeSent = { _, _ -> throw ApiError(503, 503, "短信服务繁忙，请稍后重试") }
        try {
            val screen = launch(MobileLoginActivity::class.java)
            screen.findViewById<android.view.View>(R.id.mTabCode).performClick()
            screen.findViewById<EditText>(R.id.mPhoneInput).setText("13800000005")
            val getCode = screen.findViewById<TextView>(R.id.mBtnGetCode)
            getCode.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "短信服务繁忙，请稍后重试" && getCode.isEnabled }
            assertEquals(screen.getString(R.string.auth_get_code), getCode.text.toString())
            assertTrue(backend.requests.any { it.endsWith("sms/code") })
        } finally {
            accounts.onCodeSent = null
        }
    }

    /** Job 13: with the agreement unticked, login stays off and both login buttons (form and social) are refused; its text ticks it and turns login on. */
    @Test
    fun withoutTheAgreementBothLoginsAreRefusedUntilItsTextTicksIt() {
        val screen = userTyping("13800000007", "abc12345")
        val box = screen.findViewById<CheckBox>(R.id.mAgreementCheckbox)
        box.isChecked = false
        val login = screen.findViewById<TextView>(R.id.mBtnLogin)
        assertFalse(login.isEnabled)
        login.performClick()
        screen.findViewById<View>(R.id.mBtnWxLogin).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(screen.getString(R.string.agreement_not_checked), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        // 我已阅读并同意, the text before the links, ticks the box.
        val text = screen.findViewById<TextView>(R.id.mAgreementText)
        (text.text as Spanned).getSpans(0, 1, ClickableSpan::class.java).single().onClick(text)
        assertTrue(box.isChecked)
        assertTrue(login.isEnabled)
        assertFalse(backend.requests.any { it.endsWith("pwd/login") })
    }
}
