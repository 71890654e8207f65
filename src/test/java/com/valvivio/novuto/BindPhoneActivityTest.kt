package com.valvivio.novuto

import android.content.Intent
import android.view.View
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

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

    /** Signs in by WeChat as [openId], opens the bind screen and enters [phone] with the code the backend sent. */
    private fun codeEnteredAfterWechat(openId: String, phone: String): BindPhoneActivity {
        runBlocking { authRepository.wxLogin(accounts.issueWechatCode(openId), true) }
        val screen = launch(BindPhoneActivity::class.java, Intent().putExtra("novuto.bind.mode", "wechat"))
        screen.findViewById<EditText>(R.id.edt_bind_phone).setText(phone)
        screen.findViewById<View>(R.id.tv_get_code).performClick()
        screen.findViewById<EditText>(R.id.et_code).setText(waitForCode(phone))
        return screen
    }
}
