package com.valvivio.novuto

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.User

/** Job 12: a forgotten password is reset with the code sent to the phone or the e-mail address. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest : AccountTestBase() {
    @Test
    fun phoneCodeResetsThePassword() {
        val user = accounts.createUser(phone = "13600000001", password = "old12345")
        // The phone login's 忘记密码 opens the reset for a phone number.
        launch(MobileLoginActivity::class.java).findViewById<View>(R.id.mForgotPassword).performClick()
        val screen = launch(ForgotPasswordActivity::class.java, nextScreen())
        screen.findViewById<EditText>(R.id.et_account).setText("13600000001")
        screen.findViewById<View>(R.id.tv_send_code).performClick()
        val code = waitForCode("13600000001")
        screen.findViewById<EditText>(R.id.et_password).setText("new12345")
        screen.findViewById<EditText>(R.id.et_password_confirm).setText("new12345")
        // A wrong code is refused: the screen stays, with the button back for another try.
        screen.findViewById<EditText>(R.id.et_code).setText(if (code == "000000") "111111" else "000000")
        screen.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(screen.isFinishing)
        assertTrue(screen.findViewById<View>(R.id.btn_confirm).isEnabled)
        assertEquals("old12345", user.password)
        screen.findViewById<EditText>(R.id.et_code).setText(code)
        screen.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { screen.isFinishing }
        assertEquals("new12345", user.password)
        assertTrue(backend.requests.any { it.endsWith("pwd/reset") })
    }

    /** A new password without a digit, or not confirmed the same, is refused on the screen: nothing is sent and the old password stays. */
    @Test
    fun aWeakOrUnconfirmedNewPasswordIsRefusedBeforeTheReset() {
        val user = accounts.createUser(phone = "13600000003", password = "old12345")
        val screen = resetWithCode(MobileLoginActivity::class.java, R.id.mForgotPassword, "13600000003")
        val password = screen.findViewById<EditText>(R.id.et_password)
        val confirm = screen.findViewById<EditText>(R.id.et_password_confirm)
        password.setText("newpassword")
        confirm.setText("newpassword")
        screen.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("密码需 8-32 位且同时包含字母和数字", ShadowToast.getTextOfLatestToast())
        password.setText("new12345")
        confirm.setText("new12346")
        screen.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast())
        assertNothingReset(screen, user)
    }

    @Test
    fun emailCodeResetsThePasswordOfTheEmailAccount() {
        val user = accounts.createUser(email = "reset@example.com", password = "old12345")
        // The e-mail login's 忘记密码 opens the reset for an e-mail address.
        val screen = resetWithCode(EmailLoginActivity::class.java, R.id.tv_forgot_password, "reset@example.com")
        screen.findViewById<EditText>(R.id.et_password).setText("new12345")
        screen.findViewById<EditText>(R.id.et_password_confirm).setText("new12345")
        screen.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor { screen.isFinishing }
        assertEquals("new12345", user.password)
        assertTrue(backend.requests.none { it.endsWith("sms/code") })
    }

    /** The reset code can't be sent offline: the screen says so and offers it again; once online it is sent and the countdown starts. */
    @Test
    fun aResetCodeThatCannotBeSentOfflineIsToldAndIsSentOnceOnline() {
        accounts.createUser(phone = "13600000002", password = "old12345")
        launch(MobileLoginActivity::class.java).findViewById<View>(R.id.mForgotPassword).performClick()
        val screen = launch(ForgotPasswordActivity::class.java, nextScreen())
        screen.findViewById<EditText>(R.id.et_account).setText("13600000002")
        val sendCode = screen.findViewById<TextView>(R.id.tv_send_code)
        assertCodeNotSentOffline(screen, sendCode, "sms/code")
        assertCodeSentOnline(screen, sendCode, "13600000002")
    }

    /** In e-mail mode a half-typed address is refused on the screen, before its code is checked: nothing is sent and the old password stays. */
    @Test
    fun aHalfTypedEmailAddressIsRefusedBeforeTheReset() {
        val user = accounts.createUser(email = "half@example.com", password = "old12345")
        val screen = typedForm(EmailLoginActivity::class.java, R.id.tv_forgot_password, "half@example", "123456")
        screen.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast())
        assertNothingReset(screen, user)
    }

    /** A malformed phone number, then a code that is not 6 digits, are each refused on the screen with their own message: nothing is sent. */
    @Test
    fun aMalformedPhoneOrShortCodeIsRefusedBeforeTheReset() {
        val user = accounts.createUser(phone = "13600000004", password = "old12345")
        val screen = typedForm(MobileLoginActivity::class.java, R.id.mForgotPassword, "1360000", "123")
        screen.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals(screen.getString(R.string.auth_phone_invalid), ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.et_account).setText("13600000004")
        screen.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals(screen.getString(R.string.auth_code_invalid), ShadowToast.getTextOfLatestToast())
        assertNothingReset(screen, user)
    }

    /** Opens the reset from [login]'s 忘记密码 ([link]) and types [account], [code] and a valid new password twice. */
    private fun typedForm(login: Class<out Activity>, link: Int, account: String, code: String): ForgotPasswordActivity {
        launch(login).findViewById<View>(link).performClick()
        val screen = launch(ForgotPasswordActivity::class.java, nextScreen())
        screen.findViewById<EditText>(R.id.et_account).setText(account)
        screen.findViewById<EditText>(R.id.et_code).setText(code)
        screen.findViewById<EditText>(R.id.et_password).setText("new12345")
        screen.findViewById<EditText>(R.id.et_password_confirm).setText("new12345")
        return screen
    }

    /** The form was refused on the screen: it stays open, no reset was sent and [user] keeps the old password. */
    private fun assertNothingReset(screen: ForgotPasswordActivity, user: User) {
        assertFalse(screen.isFinishing)
        assertTrue(backend.requests.none { it.endsWith("pwd/reset") })
        assertEquals("old12345", user.password)
    }

    /** Opens the reset from [login]'s 忘记密码 ([link]) and enters [account] with the code sent to it. */
    private fun resetWithCode(login: Class<out Activity>, link: Int, account: String): ForgotPasswordActivity {
        launch(login).findViewById<View>(link).performClick()
        val screen = launch(ForgotPasswordActivity::class.java, nextScreen())
        screen.findViewById<EditText>(R.id.et_account).setText(account)
        screen.findViewById<View>(R.id.tv_send_code).performClick()
        screen.findViewById<EditText>(R.id.et_code).setText(waitForCode(account))
        return screen
    }
}
