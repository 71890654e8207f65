/*
 * Reacts to flow values on the email registration screen, with kind deciding how each value is
 * read. Kind 0 casts it to a LoginState, and any other kind casts it to a WechatAuthEvent. Login
 * states drive the loading mask, the register button, the move to the code screen and navigation
 * after a WeChat login. A WeChat auth success turns its code into a wxLogin call on the view
 * model, which feeds back into the login state. The casts are unchecked, so each collector must be
 * attached to the matching flow, as the two continuation functions do.
 */
package app.login

import android.content.Intent
import android.widget.Toast
import auth.login.EmailCodeSent
import auth.login.EmailCodeSending
import auth.login.LoginError
import auth.login.LoginIdle
import auth.login.LoginLoading
import auth.login.LoginState
import auth.login.WechatAuthCancel
import auth.login.WechatAuthError
import auth.login.WechatAuthEvent
import auth.login.WechatAuthIdle
import auth.login.WechatAuthSuccess
import auth.login.WechatLoginSuccess
import auth.login.wxLogin
import com.valvivio.novuto.EmailRegisterActivity
import com.valvivio.novuto.EmailRegisterCodeActivity
import com.valvivio.novuto.R
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class RegisterStateCollector(
    private val activity: EmailRegisterActivity,
    private val kind: Int,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val state = value as LoginState
                // The mask is shown for LoginLoading and WechatLoginSuccess, so it stays up while
                // navigation after login runs, and it is hidden for every other state.
                activity.authLoadingMask.show(state is LoginLoading || state is WechatLoginSuccess)
                when (state) {
                    is LoginIdle -> Unit
                    is EmailCodeSending -> {
                        activity.btnRegister.isEnabled = false
                        activity.btnRegister.text = "发送中…"
                    }
                    is EmailCodeSent -> {
                        // The state is reset first so it does not stay at EmailCodeSent. The form
                        // values are then copied into emailRegisterDraft before the code screen
                        // opens with the email as an extra.
                        activity.viewModel.resetState()
                        val email = activity.etEmail.text.toString().trim()
                        val password = activity.etPassword.text.toString()
                        val confirmPassword = activity.etConfirmPassword.text.toString()
                        val draft = activity.emailRegisterDraft
                        val agreed = activity.cbAgreement.isChecked
                        draft.email = email
                        draft.password = password
                        draft.confirmPassword = confirmPassword
                        draft.agreementChecked = agreed
                        val intent = Intent(activity, EmailRegisterCodeActivity::class.java)
                        intent.putExtra("email", email)
                        activity.startActivity(intent)
                        // Finishing after startActivity keeps this form off the back stack.
                        activity.finish()
                    }
                    is LoginLoading -> Unit
                    is WechatLoginSuccess -> {
                        // A null token is treated like a blank one: the state is reset, the button
                        // is refreshed and the method returns without navigating.
                        if ((state.session.accessToken ?: "").isBlank()) {
                            Toast.makeText(activity, activity.getString(R.string.pref_error_no_set_profile), Toast.LENGTH_SHORT).show()
                            activity.viewModel.resetState()
                            activity.updateRegisterButton()
                            return
                        }
                        // The flag is set before launching, so a repeated WechatLoginSuccess, such
                        // as the value replayed when collection restarts, starts no second
                        // navigation.
                        if (!activity.agreementsVisible) {
                            activity.agreementsVisible = true
                            // This runs in lifecycleScope rather than the collecting block, so the
                            // screen stopping and ending collection does not cancel navigation
                            // that has started.
                            activity.lifecycleScope.launch {
                                activity.navigateAfterWechatLogin(state)
                            }
                        }
                    }
                    is LoginError -> {
                        Toast.makeText(activity, state.message, Toast.LENGTH_SHORT).show()
                        activity.viewModel.resetState()
                        activity.updateRegisterButton()
                        // The label is restored here because EmailCodeSending replaced it.
                        activity.btnRegister.text = "注册"
                    }
                }
            }
            else -> {
                val event = value as WechatAuthEvent
                when (event) {
                    is WechatAuthIdle -> Unit
                    is WechatAuthSuccess -> {
                        // The manager is reset before the code is used, even when unchecked
                        // agreements cause the code to be dropped.
                        activity.wechatAuthManager.resetState()
                        // When areAgreementsChecked is false, the WeChat code is discarded without
                        // starting a login.
                        if (activity.areAgreementsChecked()) {
                            val viewModel = activity.viewModel
                            val code = event.code
                            val agreementChecked = activity.cbAgreement.isChecked
                            val loginState = viewModel._state
                            // Ignore the code while an email code is being sent or a login is running
                            if (loginState.value !is EmailCodeSending && loginState.value !is LoginLoading) {
                                // Setting _state to LoginLoading before launching stops a second
                                // code from starting another wxLogin.
                                loginState.value = LoginLoading
                                viewModel.viewModelScope.launch {
                                    viewModel.wxLogin(code, agreementChecked)
                                }
                            }
                        }
                    }
                    is WechatAuthError -> {
                        // Errors reset the manager and show the message, while a cancel shows
                        // nothing.
                        activity.wechatAuthManager.resetState()
                        Toast.makeText(activity, event.message, Toast.LENGTH_SHORT).show()
                    }
                    WechatAuthCancel -> Unit
                }
            }
        }
    }
}
