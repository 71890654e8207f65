package com.valvivio.novuto.guide

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.valvivio.novuto.AccountTestBase
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.R
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.AccountStore
import stubs.backend.ApiError
import java.time.LocalDate

/** Jobs 14/15: the guide's profile is saved once the minor-protection note is agreed; declining gives the account up. */
@RunWith(RobolectricTestRunner::class)
class MinorProtectionActivityTest : AccountTestBase() {
    @Test
    fun agreedProfileIsCompletedAndMainOpens() {
        val user = accounts.createUser(phone = "13300000001")
        runBlocking {
            authRepository.sendSmsCode("13300000001")
            authRepository.smsLogin("13300000001", accounts.lastCode("13300000001")!!, true)
        }
        val screen = launch(
            MinorProtectionActivity::class.java,
            Intent().putExtra("nickname", "Lin").putExtra("gender", "female").putExtra("age", 30)
                .putExtra("height", 170).putExtra("weight", 60).putExtra("novuto.guide.completion_destination", 1),
        )
        screen.findViewById<CheckBox>(R.id.cb_agree_protection).isChecked = true
        val today = LocalDate.now()
        screen.findViewById<View>(R.id.btn_complete_protection).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertTrue(user.profileCompleted)
        assertEquals("Lin", user.profile["nickname"]?.jsonPrimitive?.content)
        // Gender goes as its code and the age as a birthday that many years back.
        assertEquals("2", user.profile["gender"]?.jsonPrimitive?.content)
        // (Read on either side of the tap, in case the date turned between.)
        assertTrue(user.profile["birthday"]?.jsonPrimitive?.content in setOf(today, LocalDate.now()).map { it.minusYears(30).toString() })
        assertEquals(170.0, user.profile["height"]!!.jsonPrimitive.double, 0.0)
        assertEquals(60.0, user.profile["weight"]!!.jsonPrimitive.double, 0.0)
    }

    @Test
    fun underTwelveIsRefusedAndNothingIsSaved() {
        val user = accounts.createUser(phone = "13300000003")
        runBlocking {
            authRepository.sendSmsCode("13300000003")
            authRepository.smsLogin("13300000003", accounts.lastCode("13300000003")!!, true)
        }
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("nickname", "Kid").putExtra("age", 10))
        screen.findViewById<CheckBox>(R.id.cb_agree_protection).isChecked = true
        screen.findViewById<View>(R.id.btn_complete_protection).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "未满 12 周岁不能使用本应用" }
        assertFalse(user.profileCompleted)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun declineRemovesTheAccountAndClearsTheSession() {
        val user = accounts.createUser(phone = "13300000002")
        runBlocking {
            authRepository.sendSmsCode("13300000002")
            authRepository.smsLogin("13300000002", accounts.lastCode("13300000002")!!, true)
        }
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("age", 10))
        screen.findViewById<View>(R.id.btn_decline_protection).performClick()
        waitFor { screen.isFinishing }
        assertNull(accounts.user(user.id))
        assertNull(storedSession())
    }

    /** Offline, the agreed profile is not saved: the screen says so and lets the rider confirm again, which saves it once online. */
    @Test
    fun profileNotSavedOfflineIsConfirmedAgainOnline() {
        val user = accounts.createUser(phone = "13300000004")
        runBlocking {
            authRepository.sendSmsCode("13300000004")
            authRepository.smsLogin("13300000004", accounts.lastCode("13300000004")!!, true)
        }
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("nickname", "Lin").putExtra("age", 30))
        screen.findViewById<CheckBox>(R.id.cb_agree_protection).isChecked = true
        val confirm = screen.findViewById<View>(R.id.btn_complete_protection)
        goOffline()
        confirm.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "请先连接网络" && confirm.isEnabled }
        assertTrue(screen.findViewById<View>(R.id.btn_back).isEnabled)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(user.profileCompleted)
        reconnect()
        confirm.performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertTrue(user.profileCompleted)
    }

    /** A profile the server refuses is not saved: the screen shows the server's reason and lets the rider confirm again. */
    @Test
    fun profileTheServerRefusesShowsItsReasonAndIsConfirmedAgain() {
        val user = accounts.createUser(phone = "13300000005")
        runBlocking {
            authRepository.sendSmsCode("13300000005")
            authRepository.smsLogin("13300000005", accounts.lastCode("13300000005")!!, true)
        }
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("nickname", "Lin").putExtra("age", 30))
        screen.findViewById<CheckBox>(R.id.cb_agree_protection).isChecked = true
        val confirm = screen.findViewById<View>(R.id.btn_complete_protection)
        accounts.profileRefusal = ApiError(200, AccountStore.ERR_PARAM, "昵称包含不允许的内容")
        try {
            confirm.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "昵称包含不允许的内容" && confirm.isEnabled }
        } finally {
            accounts.profileRefusal = null
        }
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(user.profileCompleted)
        confirm.performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertTrue(user.profileCompleted)
    }

    /** Refused with an HTTP error (a validation failure, 400), the screen shows the reason in its error body, and nothing is saved. */
    @Test
    fun profileRefusedWithAnHttpErrorShowsItsReason() {
        val user = accounts.createUser(phone = "13300000006")
        runBlocking {
            authRepository.sendSmsCode("13300000006")
            authRepository.smsLogin("13300000006", accounts.lastCode("13300000006")!!, true)
        }
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("nickname", "Lin").putExtra("age", 30))
        screen.findViewById<CheckBox>(R.id.cb_agree_protection).isChecked = true
        val confirm = screen.findViewById<View>(R.id.btn_complete_protection)
        accounts.profileRefusal = ApiError(400, 400, "资料格式不正确")
        try {
            confirm.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "资料格式不正确" && confirm.isEnabled }
        } finally {
            accounts.profileRefusal = null
        }
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(user.profileCompleted)
    }
}
