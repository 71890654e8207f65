/*
 * Clears field errors as the user types, with kind choosing the target. In afterTextChanged, kind
 * 0 clears the email error label, 1 the password label and 2 the confirm password label, while any
 * other kind refreshes the register button. The before and on-change callbacks do nothing for
 * every kind.
 */
package app.login

import android.text.Editable
import android.text.TextWatcher
import com.valvivio.novuto.EmailRegisterActivity

class EmailErrorWatcher(
    private val activity: EmailRegisterActivity,
    private val kind: Int,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = when (kind) {
        0 -> Unit
        1 -> Unit
        2 -> Unit
        else -> Unit
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = when (kind) {
        0 -> Unit
        1 -> Unit
        2 -> Unit
        else -> Unit
    }

    override fun afterTextChanged(s: Editable?) = when (kind) {
        0 -> activity.clearAndHide(activity.tvEmailError)
        1 -> activity.clearAndHide(activity.tvPasswordError)
        2 -> activity.clearAndHide(activity.tvConfirmPasswordError)
        else -> activity.updateRegisterButton()
    }
}
