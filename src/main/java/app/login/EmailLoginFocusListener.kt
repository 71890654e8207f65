/*
 * Checks a login field when it loses focus and either shows an error message under it or clears
 * the message. mode 0 checks the email, mode 1 checks the password, and any other value checks the
 * verification code. The password and code checks run only when activity.passwordMode matches, so
 * the field on the hidden tab never raises an error.
 */
package app.login

import android.view.View
import validation.AuthInputValidator
import com.valvivio.novuto.EmailLoginActivity
import com.valvivio.novuto.R

/**
 * 邮箱登录页输入框失去焦点时校验输入并显示或隐藏错误提示，按 mode 区分输入框。
 */
class EmailLoginFocusListener(
    val activity: EmailLoginActivity,
    val mode: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val activity = this.activity
        when (mode) {
            0 -> {
                // Gaining focus does nothing, so checks run only when the field is left.
                if (hasFocus) return
                val email = activity.emailInput.text.toString().trim()
                if (AuthInputValidator.isValidEmail(email)) {
                    EmailLoginActivity.clearAndHide(activity.tvEmailError)
                } else {
                    activity.tvEmailError.setText("请输入正确的邮箱地址")
                    activity.tvEmailError.visibility = View.VISIBLE
                }
            }

            1 -> {
                if (hasFocus) return
                if (activity.passwordMode) {
                    // Any non-empty password clears the error, the same rule the login click uses.
                    if (activity.passwordInput.text.toString().length > 0) {
                        EmailLoginActivity.clearAndHide(activity.tvPasswordError)
                    } else {
                        activity.tvPasswordError.setText("请输入密码")
                        activity.tvPasswordError.visibility = View.VISIBLE
                    }
                }
            }

            else -> {
                if (hasFocus) return
                // The code is checked only when the code tab is selected.
                if (!activity.passwordMode) {
                    if (AuthInputValidator.isValidCode(activity.codeInput.text.toString())) {
                        EmailLoginActivity.clearAndHide(activity.tvCodeError)
                    } else {
                        activity.tvCodeError.setText(activity.getString(R.string.invalid_code_error))
                        activity.tvCodeError.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

}
