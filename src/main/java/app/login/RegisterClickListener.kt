/*
 * Handles clicks for several views of the email registration screen, and the index picks the
 * action. 0 toggles the age checkbox, 1 goes back to RegisterActivity, and 2 starts WeChat login
 * once the agreements are checked. 3 and 4 toggle whether the password or confirm field is shown
 * in plain text. Any other index submits the form. A submit first checks the input with toasts,
 * then disables the register button, then checks it again through the view model state before it
 * starts sending the email code.
 */
package app.login

import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Toast
import validation.AuthInputValidator
import auth.login.EmailCodeSending
import auth.login.LoginError
import auth.login.LoginViewModel
import auth.login.sendEmailCodeAction
import com.valvivio.novuto.R
import androidx.lifecycle.viewModelScope
import com.valvivio.novuto.EmailRegisterActivity
import com.valvivio.novuto.RegisterActivity
import kotlinx.coroutines.launch

class RegisterClickListener(
    private val activity: EmailRegisterActivity,
    private val index: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> activity.cbAge.toggle()
            1 -> {
                val intent = Intent(activity, RegisterActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP reuses an existing RegisterActivity in the task and
                // removes anything above it, and finish() then closes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                activity.startActivity(intent)
                activity.finish()
            }
            2 -> {
                if (activity.areAgreementsChecked()) {
                    activity.wechatAuthManager.startLogin()
                }
            }
            3 -> {
                // hasInjectedState tracks password visibility: true shows the text, false masks
                // it.
                activity.hasInjectedState = !activity.hasInjectedState
                if (activity.hasInjectedState) {
                    activity.etPassword.transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    activity.etPassword.transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
                // Puts the cursor back at the end, since changing the transformation method can
                // move it.
                activity.etPassword.setSelection(activity.etPassword.text.length)
            }
            4 -> {
                activity.ageAgreementChecked = !activity.ageAgreementChecked
                if (activity.ageAgreementChecked) {
                    activity.etConfirmPassword.transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    activity.etConfirmPassword.transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
                activity.etConfirmPassword.setSelection(activity.etConfirmPassword.text.length)
            }
            else -> {
                // Only the email is trimmed, so spaces in either password field count as
                // characters.
                val email = activity.etEmail.text.toString().trim()
                val password = activity.etPassword.text.toString()
                val confirm = activity.etConfirmPassword.text.toString()

                // In this first round, each failure shows a toast and stops before the button is
                // disabled. The order is email, password rule, match, age box, then agreement box.
                if (!LoginViewModel.isValidEmail(email)) {
                    Toast.makeText(activity, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show()
                    return
                }

                if (!AuthInputValidator.passwordRule.matches(password)) {
                    Toast.makeText(activity, "密码需 8-32 位且同时包含字母和数字", Toast.LENGTH_SHORT).show()
                    return
                }

                if (password != confirm) {
                    Toast.makeText(activity, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                    return
                }

                // 检查是否勾选年龄确认
                if (!activity.cbAge.isChecked) {
                    Toast.makeText(activity, activity.getString(R.string.nz_auth_agreement_toast_age), Toast.LENGTH_SHORT).show()
                    return
                }

                // 检查是否勾选协议
                if (!activity.cbAgreement.isChecked) {
                    Toast.makeText(activity, activity.getString(R.string.nz_auth_agreement_toast_user), Toast.LENGTH_SHORT).show()
                    return
                }

                activity.setRegisterButtonState(false)

                val vm = activity.viewModel
                // Stops here if a code send is already in progress.
                if (vm._state.value is EmailCodeSending) return

                // This second round reports failures by setting a LoginError on the view model
                // instead of showing a toast.
                if (!LoginViewModel.isValidEmail(email)) {
                    vm._state.value = LoginError("请输入正确的邮箱地址")
                    return
                }
                if (!AuthInputValidator.passwordRule.matches(password)) {
                    vm._state.value = LoginError("密码需 8-32 位且同时包含字母和数字")
                    return
                }
                if (password != confirm) {
                    vm._state.value = LoginError("两次输入的密码不一致")
                    return
                }

                // EmailCodeSending is set before the coroutine starts, so a quick second click already
                // sees it at the check above.
                vm._state.value = EmailCodeSending
                // The launch is tied to the view model's scope, so it is cancelled when the view
                // model is cleared, not when this activity finishes.
                vm.viewModelScope.launch {
                    vm.sendEmailCodeAction(
                        email,
                        password,
                        confirm
                    )
                }
            }
        }
    }
}
