/*
 * Validates a login or registration input when it loses focus and shows or hides its error label.
 * The constructor's kind picks the field: 0 is the phone field and 1 the code field on
 * RegisterActivity, and any other value is the code field on EmailRegisterCodeActivity. owner must
 * be the matching activity type, because each branch casts it and a mismatch throws
 * ClassCastException. Gaining focus does nothing, so an error stays on screen while the user
 * edits.
 */
package app.login

import android.view.View
import androidx.activity.ComponentActivity
import validation.AuthInputValidator
import com.valvivio.novuto.EmailRegisterCodeActivity
import com.valvivio.novuto.R
import com.valvivio.novuto.RegisterActivity

class AuthFieldFocusListener(
    private val owner: ComponentActivity,
    private val kind: Int,
) : View.OnFocusChangeListener {

    /**
     * Only the focus-lost case validates: a valid value clears the label, and an invalid one gets
     * the error string and is made visible.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        when (kind) {
            0 -> { // RegisterActivity phone field
                if (!hasFocus) {
                    val activity = owner as RegisterActivity
                    val etPhone = activity.etPhone
                    val ok = AuthInputValidator.isValidPhone(
                        etPhone.text.toString().trim()
                    )
                    val tvPhoneError = activity.tvPhoneError
                    if (ok) {
                        RegisterActivity.clearAndHide(tvPhoneError)
                    } else {
                        tvPhoneError.setText(activity.getString(R.string.mobile_auth_error))
                        tvPhoneError.visibility = View.VISIBLE
                    }
                }
            }
            1 -> { // RegisterActivity code field
                if (!hasFocus) {
                    // After this bare cast, owner is smart-cast to RegisterActivity for the rest
                    // of the branch, so no local variable is needed.
                    owner as RegisterActivity
                    val etCode = owner.etCode
                    val ok = AuthInputValidator.isValidCode(etCode.text.toString())
                    val tvCodeError = owner.tvCodeError
                    if (ok) {
                        RegisterActivity.clearAndHide(tvCodeError)
                    } else {
                        tvCodeError.setText(owner.getString(R.string.email_auth_error))
                        tvCodeError.visibility = View.VISIBLE
                    }
                }
            }
            else -> { // EmailRegisterCodeActivity
                if (!hasFocus) {
                    val activity = owner as EmailRegisterCodeActivity
                    val etCode = activity.etCode
                    val ok = AuthInputValidator.isValidCode(
                        etCode.text.toString().trim()
                    )
                    val tvCodeError = activity.tvCodeError
                    if (ok) {
                        // GONE rather than INVISIBLE, so the empty label takes no layout space.
                        tvCodeError.setText("")
                        tvCodeError.visibility = View.GONE
                    } else {
                        tvCodeError.setText(activity.getString(R.string.email_auth_error))
                        tvCodeError.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
