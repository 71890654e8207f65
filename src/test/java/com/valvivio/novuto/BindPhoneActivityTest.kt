package com.valvivio.novuto

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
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

/** Job 10: a WeChat account binds a phone by code and goes on to the guide if new, else to main. */
@RunWith(RobolectricTestRunner::class)
class BindPhoneActivityTest : AccountTestBase() {
    @Test
    fun phoneIsBoundToTheWechatAccount() {
        runBlocking { authRepository.wxLogin(accounts.issueWechatCode("wx-open-1"), true) }
        val bind = Intent().putExtra("novuto.bind.mode", "wechat").putExtra("novuto.bind.is_new_user", true)
        var screen = launch(BindPhoneActivity::class.java, bind)
        // A phone that another WeChat account holds is refused, and the screen stays.
        val other = accounts.createUser(phone = "13500000002", wxOpenId = "wx-open-2")
        screen.findViewById<EditText>(R.id.edt_bind_phone).setText("13500000002")
        screen.findViewById<View>(R.id.tv_get_code).performClick()
        screen.findViewById<EditText>(R.id.et_code).setText(waitForCode("13500000002"))
        screen.findViewById<View>(R.id.btn_bind_submit).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "该手机号已被其他账号绑定" }
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("wx-open-2", other.wxOpenId)
        // The code button counts down, so the next phone is tried on a new screen.
        screen = launch(BindPhoneActivity::class.java, bind)
        screen.findViewById<EditText>(R.id.edt_bind_phone).setText("13500000001")
        screen.findViewById<View>(R.id.tv_get_code).performClick()
        screen.findViewById<EditText>(R.id.et_code).setText(waitForCode("13500000001"))
        screen.findViewById<View>(R.id.btn_bind_submit).performClick()
        val next = nextScreen()
        assertEquals("com.valvivio.novuto.guide.GuideActivity", next.component?.className)
        assertEquals(1, next.getIntExtra("novuto.guide.completion_destination", 0))
        assertEquals("wx-open-1", accounts.userByPhone("13500000001")?.wxOpenId)
    }

    @Test
    fun returningAccountGoesOnToMain() {
        val screen = codeEnteredAfterWechat("wx-open-3", "13500000003")
        screen.findViewById<View>(R.id.btn_bind_submit).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertEquals("wx-open-3", accounts.userByPhone("13500000003")?.wxOpenId)
    }

    /** The session ends while the phone is being bound (the token can't be refreshed): the bind says the login ended and the app signs out to the start. */
    @Test
    fun aBindAfterTheLoginEndedSignsOut() {
        val screen = codeEnteredAfterWechat("wx-open-4", "13500000004")
        accounts.expireAccessTokens()
        accounts.expireRefreshTokens()
        screen.findViewById<View>(R.id.btn_bind_submit).performClick()
        assertEquals(HomeActivity::class.java.name, nextScreen().component?.className)
        waitFor { ShadowToast.getTextOfLatestToast() == "登录已失效，请重新登录" && storedSession() == null }
        assertNull(accounts.userByPhone("13500000004"))
    }

    /** The server refuses to send the bind code (HTTP 503): its reason is shown and the code is offered again, with no countdown. */
    @Test
    fun aBindCodeTheServerRefusesIsToldWithItsReason() {
        accounts.onCodeSent = { _, _ -> throw ApiError(503, 503, "短信服务繁忙，请稍后重试") }
        try {
            val screen = codeAskedAfterWechat("wx-open-5", "13500000005")
            val getCode = screen.findViewById<TextView>(R.id.tv_get_code)
            waitFor { ShadowToast.getTextOfLatestToast() == "短信服务繁忙，请稍后重试" && getCode.isEnabled }
            assertEquals(screen.getString(R.string.auth_get_code), getCode.text.toString())
        } finally {
            accounts.onCodeSent = null
        }
    }

    /** A number that is no mobile phone's is refused on the screen, and no code is asked for. */
    @Test
    fun aMalformedPhoneIsRefusedWithoutAskingForACode() {
        val screen = codeAskedAfterWechat("wx-open-6", "12500000006")
        assertEquals(screen.getString(R.string.bind_phone_phone_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.findViewById<TextView>(R.id.tv_get_code).isEnabled)
        assertFalse(backend.requests.any { it.endsWith("phone/code") })
    }

    /** Signs in by WeChat as [openId], opens the bind screen, enters [phone] and asks for the code. */
    private fun codeAskedAfterWechat(openId: String, phone: String): BindPhoneActivity {
        runBlocking { authRepository.wxLogin(accounts.issueWechatCode(openId), true) }
        val screen = launch(BindPhoneActivity::class.java, Intent().putExtra("novuto.bind.mode", "wechat"))
        screen.findViewById<EditText>(R.id.edt_bind_phone).setText(phone)
        screen.findViewById<View>(R.id.tv_get_code).performClick()
        return screen
    }

    /** As [codeAskedAfterWechat], then enters the code the backend sent. */
    private fun codeEnteredAfterWechat(openId: String, phone: String) =
        codeAskedAfterWechat(openId, phone).also { it.findViewById<EditText>(R.id.et_code).setText(waitForCode(phone)) }
}
