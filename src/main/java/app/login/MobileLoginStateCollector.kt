/*
 * Applies values from one of several flows to MobileLoginActivity's UI, with the handling picked
 * by the kind given at construction: 0 reads a LoginUiState, 1 a (Boolean, Number) countdown pair,
 * 2 a nullable message, and any other kind a WechatAuthEvent. The activity's injected and
 * injectionRequested flags carry state across emissions. injected is raised on SendingState and
 * cleared on LoadingState or LoginErrorState. injectionRequested keeps a repeated success or
 * phone-bind state from launching navigation twice. Post-login work goes to MobileLoginAuthSession
 * or WechatLoginSessionCoroutine in lifecycleScope.
 */
package app.login

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import auth.login.IdleState
import auth.login.LoadingState
import auth.login.LoginErrorState
import auth.login.LoginSuccessState
import auth.login.LoginUiState
import auth.login.wxLoginCoroutine
import auth.login.NeedPhoneBindState
import auth.login.SendingState
import auth.login.WechatAuthCancel
import auth.login.WechatAuthError
import auth.login.WechatAuthEvent
import auth.login.WechatAuthIdle
import auth.login.WechatAuthSuccess
import com.valvivio.novuto.MobileLoginActivity
import com.valvivio.novuto.R
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import auth.showCodeCountdown

class MobileLoginStateCollector(
    private val activity: MobileLoginActivity,
    private val kind: Int
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // A kind-0 collector must receive only LoginUiState values, because anything else
                // fails this cast.
                val state = value as LoginUiState
                val isSending = state is SendingState
                val isTerminal = state is LoadingState || state is LoginErrorState
                // Other states leave injected unchanged, so a LoginSuccessState reached after
                // SendingState still sees it as true.
                if (isSending) {
                    activity.injected = true
                } else if (isTerminal) {
                    activity.injected = false
                }
                // For example, a LoginSuccessState with injected false hides the mask, while
                // NeedPhoneBindState always shows it.
                activity.authLoadingMask.show(
                    isSending || state is NeedPhoneBindState || (state is LoginSuccessState && activity.injected)
                )
                if (state is IdleState || isSending) {
                    return
                } else if (state is LoadingState) {
                    activity.btnLogin.isEnabled = false
                    activity.btnLogin.text = activity.getString(R.string.wecom_callback_failed)
                } else if (state is LoginSuccessState) {
                    val phone = activity.etPhone.text.toString().trim()
                    // The trimmed phone is saved before the token check, so it is stored even when
                    // the token turns out blank; apply writes it asynchronously.
                    activity.preferencesLazy.value.edit().putString("saved_phone", phone).apply()
                    // A null token becomes "" and counts as blank, which resets the button without
                    // navigating.
                    if ((state.session.accessToken ?: "").isBlank()) {
                        Toast.makeText(activity, activity.getString(R.string.wecom_telegram_unlinked), Toast.LENGTH_SHORT).show()
                        activity.injected = false
                        activity.btnLogin.text = "登录"
                        activity.updateLoginButtonState()
                        return
                    } else if (activity.injected && activity.injectionRequested) {
                        return
                    }
                    // The flag is captured now, so the launched session gets the emission-time
                    // value as rememberLogin, which decides between the "wechat" and "phone"
                    // source.
                    val wasInjected = activity.injected
                    if (wasInjected) {
                        activity.injectionRequested = true
                    }
                    activity.lifecycleScope.launch {
                        MobileLoginAuthSession(activity, state, wasInjected).invoke()
                    }
                } else if (state is NeedPhoneBindState) {
                    if (activity.injectionRequested) {
                        return
                    }
                    // The flag is set before launching, so a second NeedPhoneBindState returns at
                    // the guard above.
                    activity.injectionRequested = true
                    activity.lifecycleScope.launch {
                        WechatLoginSessionCoroutine(activity, state).invoke()
                    }
                } else if (state is LoginErrorState) {
                    Toast.makeText(activity, state.message, Toast.LENGTH_SHORT).show()
                    activity.viewModel.resetState()
                    activity.btnLogin.text = "登录"
                    activity.updateLoginButtonState()
                }
            }
            1 -> {
                val (isEnabled, text) = value as Pair<*, *>
                // The second element is cast to Number and truncated to Int, for example 30L
                // becomes 30.
                activity.tvGetCode.showCodeCountdown(isEnabled as Boolean, (text as Number).toInt())
            }
            2 -> {
                val message = value as String?
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    // Resetting to null after the toast means this branch skips the value and the
                    // message is not repeated.
                    activity.viewModel.errorMessage.value = null
                }
            }
            else -> {
                when (val event = value as WechatAuthEvent) {
                    is WechatAuthIdle -> {}
                    is WechatAuthSuccess -> {
                        // The auth manager is reset first, so the success event is consumed even
                        // if the agreement checkbox blocks the login.
                        activity.wechatAuthManager.resetState()
                        if (!activity.cbAgreement.isChecked) {
                            Toast.makeText(activity, activity.getString(R.string.privacy_agreement_continue), Toast.LENGTH_SHORT).show()
                            return
                        }
                        val viewModel = activity.viewModel
                        val code = event.code
                        val agreed = activity.cbAgreement.isChecked
                        if (!viewModel.isBusy()) {
                            // The state is set to SendingState before the launch, and because the
                            // call runs in viewModelScope, its lifetime follows the view model and
                            // not the activity.
                            viewModel.authState.value = SendingState
                            viewModel.viewModelScope.launch {
                                viewModel.wxLoginCoroutine(code, agreed)
                            }
                        }
                    }
                    is WechatAuthError -> {
                        activity.wechatAuthManager.resetState()
                        Toast.makeText(activity, event.message, Toast.LENGTH_SHORT).show()
                    }
                    WechatAuthCancel -> {
                        return
                    }
                }
            }
        }
    }
}
