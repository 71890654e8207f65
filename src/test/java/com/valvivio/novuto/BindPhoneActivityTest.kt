package com.valvivio.novuto

import android.content.Intent
import android.view.View
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: a new WeChat account binds a phone by code and goes on to the guide. */
@RunWith(RobolectricTestRunner::class)
class BindPhoneActivityTest : AccountTestBase() {
    @Test
    fun phoneIsBoundToTheWechatAccount() {
        runBlocking { authRepository.wxLogin(accounts.issueWechatCode("wx-open-1"), true) }
        val screen = launch(
            BindPhoneActivity::class.java,
            Intent().putExtra("novuto.bind.mode", "wechat").putExtra("novuto.bind.is_new_user", true),
        )
        screen.findViewById<EditText>(R.id.edt_bind_phone).setText("13500000001")
        screen.findViewById<View>(R.id.tv_get_code).performClick()
        screen.findViewById<EditText>(R.id.et_code).setText(waitForCode("13500000001"))
        screen.findViewById<View>(R.id.btn_bind_submit).performClick()
        val next = nextScreen()
        assertEquals("com.valvivio.novuto.guide.GuideActivity", next.component?.className)
        assertEquals(1, next.getIntExtra("novuto.guide.completion_destination", 0))
        assertEquals("wx-open-1", accounts.userByPhone("13500000001")?.wxOpenId)
    }
}
