/*
 * Handles every click on the email login screen, choosing the behaviour by the integer action
 * fixed at construction. The two tab branches set activity.passwordMode, and that flag later
 * decides whether a login click runs the password flow or the verification-code flow. Login and
 * code-sending clicks check input first. They then read view-model state and write it before
 * launching work in viewModelScope, so repeated taps are ignored while a request is in flight. The
 * other actions open another screen, close this one, or start WeChat login once the agreement box
 * is ticked.
 */
package app.login

import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import auth.login.PendingState
import auth.login.emailLoginCoroutine
import auth.login.pwdLoginCoroutine
import auth.login.sendEmailCodeCoroutine
import com.valvivio.novuto.EmailLoginActivity
import com.valvivio.novuto.EmailRegisterActivity
import com.valvivio.novuto.ForgotPasswordActivity
import com.valvivio.novuto.R
import kotlinx.coroutines.launch
import validation.AuthInputValidator

/**
 * 邮箱登录页各按钮的点击处理，按 action 区分。
 */
class EmailLoginClickListener(val activity: EmailLoginActivity, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = this.activity
        when (action) {
            0 -> {
                // The flag is flipped first and then read, so true means the password is shown as
                // plain text and false means it is masked again.
                activity.injectedFlag = !activity.injectedFlag
                if (activity.injectedFlag) {
                    activity.passwordInput.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    activity.passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // Moves the caret to the end of the text after the transformation method is
                // swapped.
                activity.passwordInput.setSelection(activity.passwordInput.text.length)
            }

            1 -> {
                // The email is trimmed, so leading or trailing spaces do not fail validation, and
                // the same trimmed value is sent to the login call.
                val email = activity.emailInput.text.toString().trim()
                if (!AuthInputValidator.isValidEmail(email)) {
                    Toast.makeText(activity, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show()
                    return
                }
                // The agreement is checked only after the email passes, so an invalid email shows
                // its own toast first.
                if (!activity.cbAgreement.isChecked) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.agreement_not_checked),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // passwordMode is set only by action 7 (true) and the else branch (false), so this
                // follows whichever tab was last selected.
                if (activity.passwordMode) {
                    val password = activity.passwordInput.text.toString()
                    // The password is not trimmed and only an empty one is rejected, so a password
                    // of spaces still goes through.
                    if (password.length == 0) {
                        Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // The button is disabled even when the busy check below skips launching a new
                    // login.
                    activity.setLoginEnabled(false)
                    val viewModel = activity.viewModel
                    // This is always true here because unticked boxes already returned above, and
                    // it is forwarded with the credentials.
                    val agreed = activity.cbAgreement.isChecked
                    // 已在登录中时不重复发起
                    if (!viewModel.isLoggingIn()) {
                        // PendingState is published before the coroutine starts, and
                        // viewModelScope keeps the login running across configuration changes of
                        // the activity.
                        viewModel.authState.value = PendingState
                        viewModel.viewModelScope.launch {
                            viewModel.pwdLoginCoroutine(email, password, agreed)
                        }
                    }
                } else {
                    val code = activity.codeInput.text.toString()
                    // The code is passed to the validator untrimmed, unlike the email.
                    if (!AuthInputValidator.isValidCode(code)) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.invalid_code_error),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    activity.setLoginEnabled(false)
                    val viewModel = activity.viewModel
                    val agreed = activity.cbAgreement.isChecked
                    // 已在登录中时不重复发起
                    if (!viewModel.isLoggingIn()) {
                        viewModel.authState.value = PendingState
                        viewModel.viewModelScope.launch {
                            viewModel.emailLoginCoroutine(email, code, agreed)
                        }
                    }
                }
            }

            // Opens the forgot-password screen with the string "email" under the key
            // novuto.forgot.mode.
            2 -> activity.startActivity(
                Intent(activity, ForgotPasswordActivity::class.java).putExtra(
                    "novuto.forgot.mode",
                    "email"
                )
            )

            3 -> {
                // This uses the same trimming as the login path, so both accept the same email
                // text.
                val email = activity.emailInput.text.toString().trim()
                if (!AuthInputValidator.isValidEmail(email)) {
                    Toast.makeText(activity, "请先输入正确的邮箱", Toast.LENGTH_SHORT).show()
                    return
                }
                val viewModel = activity.viewModel
                // 正在发送或倒计时未结束时不再发送验证码
                if (viewModel.loading.value || viewModel.countdown.value > 0) {
                    return
                }
                // loading is set and the old error is cleared before the launch, so a quick second
                // tap fails the check above.
                viewModel.loading.value = true
                viewModel.errorMessage.value = null
                viewModel.viewModelScope.launch { viewModel.sendEmailCodeCoroutine(email) }
            }

            4 -> activity.startActivity(
                Intent(
                    activity,
                    EmailRegisterActivity::class.java
                )
            )

            5 -> activity.finish()
            // WeChat login needs the agreement box ticked just as email login does.
            6 -> if (!activity.cbAgreement.isChecked) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.agreement_not_checked),
                    Toast.LENGTH_SHORT
                ).show()
                return
            } else {
                activity.wechatAuthManager.startLogin()
            }

            7 -> {
                activity.passwordMode = true
                EmailLoginActivity.clearAndHide(activity.tvCodeError)
                activity.loginPanel.visibility = View.VISIBLE
                activity.codePanel.visibility = View.GONE
                activity.passwordTabIndicator.setBackgroundResource(R.drawable.tab_indicator_bg)
                // Colour 0 is fully transparent, which clears the indicator of the tab that is not
                // selected.
                activity.codeTabIndicator.setBackgroundColor(0)
                activity.updateLoginButton()
            }

            else -> {
                // Any action value other than 0 to 7 lands here and selects the verification-code
                // tab.
                activity.passwordMode = false
                EmailLoginActivity.clearAndHide(activity.tvPasswordError)
                activity.loginPanel.visibility = View.GONE
                activity.codePanel.visibility = View.VISIBLE
                activity.codeTabIndicator.setBackgroundResource(R.drawable.tab_indicator_bg)
                activity.passwordTabIndicator.setBackgroundColor(0)
                activity.updateLoginButton()
            }
        }
    }

}
