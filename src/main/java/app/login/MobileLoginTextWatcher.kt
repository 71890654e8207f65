/*
 * Reacts to edits in the mobile login form. viewIndex chooses the action: 0 clears the phone
 * error, 1 the password error, 2 the code error, and any other value refreshes the login button
 * state.
 */
package app.login

import android.text.Editable
import android.text.TextWatcher
import com.valvivio.novuto.MobileLoginActivity

class MobileLoginTextWatcher(
    private val activity: MobileLoginActivity,
    private val viewIndex: Int
) : TextWatcher {
    /**
     * Does nothing for every index, as does onTextChanged.
     */
    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
        when (viewIndex) {
            0 -> Unit
            1 -> Unit
            2 -> Unit
            else -> Unit
        }
    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        when (viewIndex) {
            0 -> Unit
            1 -> Unit
            2 -> Unit
            else -> Unit
        }
    }

    /**
     * Runs after each edit. For example, typing in the field watched with index 0 hides
     * tvPhoneError at once, and index 4 calls updateLoginButtonState.
     */
    override fun afterTextChanged(editable: Editable?) {
        when (viewIndex) {
            0 -> MobileLoginActivity.clearAndHide(activity.tvPhoneError)
            1 -> MobileLoginActivity.clearAndHide(activity.tvPasswordError)
            2 -> MobileLoginActivity.clearAndHide(activity.tvCodeError)
            else -> activity.updateLoginButtonState()
        }
    }
}
