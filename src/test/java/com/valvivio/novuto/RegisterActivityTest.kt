package com.valvivio.novuto

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: phone registration by SMS code; a new account then sets its password. */
@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest : AccountTestBase() {
    @Test
    fun newPhoneRegistersByCodeAndGoesOnToSetPassword() {
        val screen = launch(RegisterActivity::class.java)
        screen.findViewById<EditText>(R.id.et_phone).setText("13900000001")
        screen.findViewById<View>(R.id.tv_get_code).performClick()
        screen.findViewById<EditText>(R.id.et_code).setText(waitForCode("13900000001"))
        screen.findViewById<CheckBox>(R.id.cb_age).isChecked = true
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        screen.findViewById<View>(R.id.btn_register).performClick()
        val next = nextScreen()
        assertEquals(SetPasswordActivity::class.java.name, next.component?.className)
        assertNotNull(accounts.userByPhone("13900000001"))
        assertEquals(accounts.userByPhone("13900000001")?.id, storedSession()?.userId)
    }
}
