package com.valvivio.novuto

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: e-mail login by password. */
@RunWith(RobolectricTestRunner::class)
class EmailLoginActivityTest : AccountTestBase() {
    @Test
    fun passwordLoginByEmailOpensMain() {
        val user = accounts.createUser(email = "rider@example.com", password = "abc12345")
        val screen = launch(EmailLoginActivity::class.java)
        screen.findViewById<EditText>(R.id.edt_email).setText(" rider@example.com ")
        screen.findViewById<EditText>(R.id.edt_password).setText("abc12345")
        screen.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        screen.findViewById<View>(R.id.btn_email_login).performClick()
        assertEquals(MainActivity::class.java.name, nextScreen().component?.className)
        assertEquals(user.id, storedSession()?.userId)
    }
}
