package com.valvivio.novuto.guide

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.valvivio.novuto.AccountTestBase
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.R
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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
import stubs.backend.User
import java.time.LocalDate

/** Jobs 14/15: the guide's profile is saved once the minor-protection note is agreed; declining gives the account up. */
@RunWith(RobolectricTestRunner::class)
class MinorProtectionActivityTest : AccountTestBase() {
    @Test
    fun agreedProfileIsCompletedAndMainOpens() {
        val user = signIn("13300000001")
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
        val user = signIn("13300000003")
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("nickname", "Kid").putExtra("age", 10))
        screen.findViewById<CheckBox>(R.id.cb_agree_protection).isChecked = true
        screen.findViewById<View>(R.id.btn_complete_protection).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "未满 12 周岁不能使用本应用" }
        assertFalse(user.profileCompleted)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun declineRemovesTheAccountAndClearsTheSession() {
        val user = signIn("13300000002")
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("age", 10))
        screen.findViewById<View>(R.id.btn_decline_protection).performClick()
        waitFor { screen.isFinishing }
        assertNull(accounts.user(user.id))
        assertNull(storedSession())
    }

    /** Offline, the agreed profile is not saved: the screen says so and lets the rider confirm again, which saves it once online. */
    @Test
    fun profileNotSavedOfflineIsConfirmedAgainOnline() {
        val user = signIn("13300000004")
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("nickname", "Lin").putExtra("age", 30))
        val confirm = agreed(screen)
        goOffline()
        confirm.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "请先连接网络" && confirm.isEnabled }
        assertTrue(screen.findViewById<View>(R.id.btn_back).isEnabled)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(user.profileCompleted)
        reconnect()
        savedOnConfirm(confirm, user)
    }

    /** A profile the server refuses is not saved: the screen shows the server's reason and lets the rider confirm again. */
    @Test
    fun profileTheServerRefusesShowsItsReasonAndIsConfirmedAgain() {
        val user = signIn("13300000005")
        savedOnConfirm(refusedWith(ApiError(200, AccountStore.ERR_PARAM, "昵称包含不允许的内容"), user), user)
    }

    /** Refused with an HTTP error (a validation failure, 400), the screen shows the reason in its error body, and nothing is saved. */
    @Test
    fun profileRefusedWithAnHttpErrorShowsItsReason() {
        val user = signIn("13300000006")
        refusedWith(ApiError(400, 400, "资料格式不正确"), user)
    }

    /** Nickname and gender skipped in the guide (it passes both as ""): the profile is saved without a nickname, so the server keeps its own, and with gender 0. */
    @Test
    fun skippedNicknameAndGenderLeaveTheServersNickname() {
        val user = signIn("13300000007")
        user.profile = JsonObject(mapOf("nickname" to JsonPrimitive("骑手0007")))
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("nickname", "").putExtra("gender", "").putExtra("age", 30))
        savedOnConfirm(agreed(screen), user)
        assertEquals("骑手0007", user.profile["nickname"]?.jsonPrimitive?.content)
        assertEquals("0", user.profile["gender"]?.jsonPrimitive?.content)
    }

    /** Tapping the note's text ticks its box, which enables confirm; tapping it again unticks both. */
    @Test
    fun tappingTheNoteTextTicksTheBoxAndEnablesConfirm() {
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("age", 30))
        val box = screen.findViewById<CheckBox>(R.id.cb_agree_protection)
        val confirm = screen.findViewById<View>(R.id.btn_complete_protection)
        val note = screen.findViewById<View>(R.id.tv_detail_protection)
        assertFalse(confirm.isEnabled)
        note.performClick()
        assertTrue(box.isChecked && confirm.isEnabled)
        note.performClick()
        assertFalse(box.isChecked || confirm.isEnabled)
    }

    /** The box unticked while an offline save is pending: the error leaves confirm disabled and dimmed, Back usable. */
    @Test
    fun boxUntickedDuringAFailedSaveLeavesConfirmDimmed() {
        signIn("13300000008")
        val screen = launch(MinorProtectionActivity::class.java, Intent().putExtra("nickname", "Lin").putExtra("age", 30))
        val confirm = agreed(screen)
        goOffline()
        confirm.performClick()
        screen.findViewById<CheckBox>(R.id.cb_agree_protection).isChecked = false
        waitFor { ShadowToast.getTextOfLatestToast() == "请先连接网络" && screen.findViewById<View>(R.id.btn_back).isEnabled }
        assertFalse(confirm.isEnabled)
        assertEquals(0.5f, confirm.alpha, 0f)
    }

    /** A new user signed in by SMS code. */
    private fun signIn(phone: String): User {
        val user = accounts.createUser(phone = phone)
        runBlocking {
            authRepository.sendSmsCode(phone)
            authRepository.smsLogin(phone, accounts.lastCode(phone)!!, true)
        }
        return user
    }

    /** Ticks the note's agreement on [screen]; its confirm button. */
    private fun agreed(screen: MinorProtectionActivity): View {
        screen.findViewById<CheckBox>(R.id.cb_agree_protection).isChecked = true
        return screen.findViewById(R.id.btn_complete_protection)
    }

    /** [confirm] pressed again: the profile is saved and the main screen opens. */
    private fun savedOnConfirm(confirm: View, user: User) {
        confirm.performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertTrue(user.profileCompleted)
    }

    /** The agreed profile confirmed while the server refuses it with [refusal]: its reason is shown, the confirm comes back, and nothing is saved. */
    private fun refusedWith(refusal: ApiError, user: User): View {
        val confirm = agreed(launch(MinorProtectionActivity::class.java, Intent().putExtra("nickname", "Lin").putExtra("age", 30)))
        accounts.profileRefusal = refusal
        try {
            confirm.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == refusal.message && confirm.isEnabled }
        } finally {
            accounts.profileRefusal = null
        }
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(user.profileCompleted)
        return confirm
    }
}
