/*
 * Checks the registration fields when they lose focus and shows or clears an error text under each
 * one. Index 0 handles the trimmed email and index 1 the password rule. Any other index compares
 * the confirm field with the password. Gaining focus does nothing.
 */
package app.login

import android.view.View
import validation.AuthInputValidator
import auth.login.LoginViewModel
import com.valvivio.novuto.EmailRegisterActivity

class RegisterFocusListener(
    private val activity: EmailRegisterActivity,
    private val index: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (index) {
            0 -> {
                if (!hasFocus) {
                    val email = activity.etEmail.text.toString().trim()
                    if (LoginViewModel.isValidEmail(email)) {
                        // A valid value hides the error through clearAndHide; an invalid one sets
                        // the message and makes it visible.
                        activity.clearAndHide(activity.tvEmailError)
                    } else {
                        activity.tvEmailError.text = "请输入正确的邮箱地址"
                        activity.tvEmailError.visibility = View.VISIBLE
                    }
                }
            }
            1 -> {
                if (!hasFocus) {
                    val password = activity.etPassword.text.toString()
                    if (AuthInputValidator.passwordRule.matches(password)) {
                        activity.clearAndHide(activity.tvPasswordError)
                    } else {
                        activity.tvPasswordError.text = "密码需 8-32 位且同时包含字母和数字"
                        activity.tvPasswordError.visibility = View.VISIBLE
                    }
                }
            }
            else -> {
                if (!hasFocus) {
                    val pwd = activity.etPassword.text.toString()
                    val confirm = activity.etConfirmPassword.text.toString()
                    // An empty confirm field always counts as a mismatch, even when the password
                    // is empty too.
                    if (confirm.isNotEmpty() && pwd == confirm) {
                        activity.clearAndHide(activity.tvConfirmPasswordError)
                    } else {
                        activity.tvConfirmPasswordError.text = "两次输入的密码不一致"
                        activity.tvConfirmPasswordError.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
