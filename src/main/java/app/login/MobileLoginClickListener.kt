/*
 * Handles every click on the mobile login screen, choosing the behaviour by the integer kind fixed
 * at construction. Kind 7 and the else branch set activity.isPasswordMode, which picks the
 * password or SMS code flow when kind 0 logs in. Login and SMS-sending clicks check the input,
 * then read view-model state and write it before launching in viewModelScope, so repeated taps are
 * dropped while a request is pending. The other kinds toggle password visibility, show the region
 * toast, start WeChat login after the agreement check, or open the forgot-password or email login
 * screens.
 */
package app.login

import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import auth.login.LoadingState
import auth.login.PwdLoginSuspend
import auth.login.sendSmsCodeCoroutine
import auth.login.smsLoginCoroutine
import com.valvivio.novuto.EmailLoginActivity
import com.valvivio.novuto.ForgotPasswordActivity
import com.valvivio.novuto.MobileLoginActivity
import com.valvivio.novuto.R
import kotlinx.coroutines.launch
import validation.AuthInputValidator

/**
 * 手机号登录页各按钮的点击处理，按 kind 区分。
 */
class MobileLoginClickListener(
    val activity: MobileLoginActivity,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        val activity = this.activity
        when (kind) {
            0 -> {
                // The phone number is trimmed before validation, and the same trimmed value is
                // sent to login.
                val phone = activity.etPhone.text.toString().trim()
                if (!AuthInputValidator.isValidPhone(phone)) {
                    Toast.makeText(activity, activity.getString(R.string.invalid_phone_error), Toast.LENGTH_SHORT).show()
                    return
                }
                if (!activity.cbAgreement.isChecked) {
                    Toast.makeText(activity, activity.getString(R.string.agreement_not_checked), Toast.LENGTH_SHORT).show()
                    return
                }
                // This flag reflects the last tab chosen through kind 7 or the else branch.
                if (activity.isPasswordMode) {
                    val password = activity.etPassword.text.toString()
                    // Only an empty password is rejected; spaces are kept as typed.
                    if (password.length == 0) {
                        Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // The button is disabled before the busy check, so it stays disabled even when
                    // no new login starts.
                    activity.setLoginButtonEnabled(false)
                    val viewModel = activity.viewModel
                    val agreed = activity.cbAgreement.isChecked
                    // 已在登录中时不重复发起
                    if (!viewModel.isBusy()) {
                        // LoadingState is set before the launch, and the password login runs
                        // through a PwdLoginSuspend object invoked inside the coroutine.
                        viewModel.authState.value = LoadingState
                        viewModel.viewModelScope.launch {
                            PwdLoginSuspend(viewModel, phone, password, agreed).invoke()
                        }
                    }
                } else {
                    val code = activity.etCode.text.toString()
                    if (!AuthInputValidator.isValidCode(code)) {
                        Toast.makeText(activity, activity.getString(R.string.invalid_code_error), Toast.LENGTH_SHORT).show()
                        return
                    }
                    activity.setLoginButtonEnabled(false)
                    val viewModel = activity.viewModel
                    val agreed = activity.cbAgreement.isChecked
                    // 已在登录中时不重复发起
                    if (!viewModel.isBusy()) {
                        // This path sets the same LoadingState as the password path before it runs
                        // the SMS code login.
                        viewModel.authState.value = LoadingState
                        viewModel.viewModelScope.launch {
                            viewModel.smsLoginCoroutine(phone, code, agreed)
                        }
                    }
                }
            }

            1 -> {
                // Only a toast naming the fixed region is shown; no region can be picked here.
                Toast.makeText(activity, "+86 中国大陆", Toast.LENGTH_SHORT).show()
            }

            2 -> {
                // Opens the forgot-password screen with the string "phone" under the key
                // novuto.forgot.mode.
                activity.startActivity(Intent(activity, ForgotPasswordActivity::class.java).putExtra("novuto.forgot.mode", "phone"))
            }

            3 -> {
                // hasSavedState is flipped and then read, so true shows the password as plain text
                // and false masks it.
                activity.hasSavedState = !activity.hasSavedState
                if (activity.hasSavedState) {
                    activity.etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    activity.etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // Keeps the caret at the end of the text after the transformation change.
                activity.etPassword.setSelection(activity.etPassword.text.length)
            }

            4 -> {
                val phone = activity.etPhone.text.toString().trim()
                if (!AuthInputValidator.isValidPhone(phone)) {
                    Toast.makeText(activity, "请先输入正确的手机号", Toast.LENGTH_SHORT).show()
                    return
                }
                val viewModel = activity.viewModel
                // 正在发送或倒计时未结束时不再发送验证码
                if (viewModel.loading.value || viewModel.countdown.value > 0) return
                // loading is set and the old error is cleared before the launch, so a second quick
                // tap fails the check above.
                viewModel.loading.value = true
                viewModel.errorMessage.value = null
                viewModel.viewModelScope.launch { viewModel.sendSmsCodeCoroutine(phone) }
            }

            5 -> {
                // WeChat login is blocked until the agreement box is ticked.
                if (!activity.cbAgreement.isChecked) {
                    Toast.makeText(activity, activity.getString(R.string.agreement_not_checked), Toast.LENGTH_SHORT).show()
                    return
                }
                activity.wechatAuthManager.startLogin()
            }

            6 -> {
                // The email login screen is started without finishing this one, so going back
                // returns here.
                activity.startActivity(Intent(activity, EmailLoginActivity::class.java))
            }

            7 -> {
                activity.isPasswordMode = true
                MobileLoginActivity.clearAndHide(activity.tvCodeError)
                activity.llPassword.visibility = View.VISIBLE
                activity.llCode.visibility = View.GONE
                activity.passwordIndicator.setBackgroundResource(R.drawable.tab_indicator_bg)
                // Colour 0 is transparent, which removes the indicator from the code tab.
                activity.codeIndicator.setBackgroundColor(0)
                activity.updateLoginButtonState()
            }

            else -> {
                // Any kind other than 0 to 7 selects the SMS code tab.
                activity.isPasswordMode = false
                MobileLoginActivity.clearAndHide(activity.tvPasswordError)
                activity.llPassword.visibility = View.GONE
                activity.llCode.visibility = View.VISIBLE
                activity.codeIndicator.setBackgroundResource(R.drawable.tab_indicator_bg)
                activity.passwordIndicator.setBackgroundColor(0)
                activity.updateLoginButtonState()
            }
        }
    }
}
