package com.valvivio.novuto.wxapi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import auth.login.WechatLoginManager
import com.tencent.mm.opensdk.channel.a.b as WechatChecksum
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.valvivio.novuto.AccountTestBase
import com.valvivio.novuto.BindPhoneActivity
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.MobileLoginActivity
import com.valvivio.novuto.R
import com.valvivio.novuto.RegisterActivity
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
import java.lang.reflect.Proxy

/**
 * Job 9: WeChat login. WeChat (not here) answers the app's SendAuth request by opening
 * WXEntryActivity with an authorization code; the code here is one the backend stand-in issued as
 * WeChat's server, and the intent carries the fields the SDK's handleIntent checks.
 */
@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest : AccountTestBase() {
    private fun wechatAuthAnswer(code: String?, errCode: Int = 0): Intent {
        val resp = SendAuth.Resp().apply { this.errCode = errCode; this.code = code; state = "novuto_wx_login" }
        val content = "weixin://sendresp"
        val sdkVersion = 638067200
        return Intent().setClassName(app, WXEntryActivity::class.java.name)
            .putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_SENDAUTH)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdkVersion)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WechatChecksum.a(content, sdkVersion, "com.tencent.mm"))
    }

    /** WeChat is installed (not here): the requests [manager] sends it are kept in the list returned. */
    private fun wechatInstalled(manager: WechatLoginManager): List<SendAuth.Req> {
        val sent = mutableListOf<SendAuth.Req>()
        val wechat = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            when (method.name) {
                "isWXAppInstalled" -> true
                "sendReq" -> sent.add(args[0] as SendAuth.Req)
                else -> error("not used: ${method.name}")
            }
        }
        manager.javaClass.getDeclaredField("wxApi").apply { isAccessible = true }.set(manager, wechat)
        return sent
    }

    @Test
    fun wechatCodeLogsInANewAccountThatMustBindAPhone() {
        val login = launch(MobileLoginActivity::class.java)
        login.findViewById<CheckBox>(R.id.mAgreementCheckbox).isChecked = true
        // The WeChat button asks WeChat (installed, not here) for the user's authorization.
        val sent = wechatInstalled(login.wechatAuthManager)
        login.findViewById<View>(R.id.mBtnWxLogin).performClick()
        assertEquals(listOf("snsapi_userinfo" to "novuto_wx_login"), sent.map { it.scope to it.state })
        // The user cancels in WeChat: the login screen says so, and no one is signed in.
        launch(WXEntryActivity::class.java, wechatAuthAnswer(null, errCode = -2))
        waitFor { ShadowToast.getTextOfLatestToast() == "用户取消授权" }
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(storedSession())
        val entry = launch(WXEntryActivity::class.java, wechatAuthAnswer(accounts.issueWechatCode("wx-open-2")))
        assertTrue(entry.isFinishing)
        val next = nextScreen()
        assertEquals(BindPhoneActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("novuto.bind.is_new_user", false))
        assertEquals("wx-open-2", accounts.user(storedSession()!!.userId!!)?.wxOpenId)
    }

    @Test
    fun wechatAccountWithoutAPasswordGoesStraightToMain() {
        // A WeChat account with a phone but no password is not sent to set one, as a phone login is.
        val user = accounts.createUser(phone = "13500000009", wxOpenId = "wx-open-9")
        val login = launch(MobileLoginActivity::class.java)
        login.findViewById<CheckBox>(R.id.mAgreementCheckbox).isChecked = true
        launch(WXEntryActivity::class.java, wechatAuthAnswer(accounts.issueWechatCode("wx-open-9")))
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertEquals(user.id, storedSession()?.userId)
    }

    /** A code WeChat's server no longer takes (already used) is refused by the backend: the login screen says so and no one is signed in. */
    @Test
    fun wechatCodeTheBackendRefusesSignsNoOneIn() {
        accounts.createUser(phone = "13500000008", wxOpenId = "wx-open-8")
        val code = accounts.issueWechatCode("wx-open-8")
        runBlocking { authRepository.wxLogin(code, true) }
        runBlocking { authRepository.clearSession() }
        backend.requests.clear()
        val login = launch(MobileLoginActivity::class.java)
        login.findViewById<CheckBox>(R.id.mAgreementCheckbox).isChecked = true
        launch(WXEntryActivity::class.java, wechatAuthAnswer(code))
        waitFor { ShadowToast.getTextOfLatestToast() == "微信授权失败，请重试" }
        assertEquals(1, backend.requests.count { it.endsWith("/api/user/auth/wx/login") })
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(storedSession())
    }

    /** On phone registration, WeChat is asked only once both boxes are ticked: each box left unticked says so first. */
    @Test
    fun registrationAsksWechatOnlyOnceBothBoxesAreTicked() {
        val screen = launch(RegisterActivity::class.java)
        val sent = wechatInstalled(screen.wechatAuthManager)
        val wechat = screen.findViewById<View>(R.id.ll_wechat)
        wechat.performClick()
        assertEquals(app.getString(R.string.checkbox_must_be_checked), ShadowToast.getTextOfLatestToast())
        screen.findViewById<CheckBox>(R.id.cb_age).isChecked = true
        wechat.performClick()
        assertEquals(app.getString(R.string.checkbox_register_agree), ShadowToast.getTextOfLatestToast())
        assertTrue(sent.isEmpty())
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        wechat.performClick()
        assertEquals(listOf("snsapi_userinfo" to "novuto_wx_login"), sent.map { it.scope to it.state })
    }

    /** From phone registration, WeChat's refusal is told with nothing sent; a code the backend refuses is told too, and no one is signed in. */
    @Test
    fun registrationTellsWechatsRefusalAndTheBackendsAndSignsNoOneIn() {
        val screen = launch(RegisterActivity::class.java)
        wechatInstalled(screen.wechatAuthManager)
        screen.findViewById<CheckBox>(R.id.cb_age).isChecked = true
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        screen.findViewById<View>(R.id.ll_wechat).performClick()
        launch(WXEntryActivity::class.java, wechatAuthAnswer(null, errCode = -4))
        waitFor { ShadowToast.getTextOfLatestToast() == "授权被拒绝" }
        assertTrue(backend.requests.none { it.endsWith("/api/user/auth/wx/login") })
        // Tried again, WeChat answers with a code its server never issued.
        screen.findViewById<View>(R.id.ll_wechat).performClick()
        launch(WXEntryActivity::class.java, wechatAuthAnswer("000000000000000000000000"))
        waitFor { ShadowToast.getTextOfLatestToast() == "微信授权失败，请重试" }
        assertEquals(1, backend.requests.count { it.endsWith("/api/user/auth/wx/login") })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.auth_top_overlay).visibility)
        assertFalse(screen.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(storedSession())
    }
}
