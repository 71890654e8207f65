/*
 * Applies values from one of several flows to EmailLoginActivity's UI, with the handling chosen by
 * the kind fixed at construction: 0 reads an AuthUiState, 1 a (Boolean, Number) countdown pair, 2
 * a nullable message, and any other kind a WechatAuthEvent. The activity's agreementChecked and
 * loginReady flags are state shared across emissions. agreementChecked is raised while loading and
 * cleared on pending or account error. loginReady stops a repeated success or phone-bind emission
 * from launching post-login work twice. Follow-up work runs in the activity's lifecycleScope or in
 * the view model's viewModelScope.
 */
package app.login

import auth.login.AccountErrorState
import auth.login.AuthUiState
import auth.login.wxLoginRouteCoroutine
import auth.login.IdleAuthState
import auth.login.LoadingAuthState
import auth.login.NeedPhoneBindState2
import auth.login.PendingState
import auth.login.SuccessState
import auth.login.WechatAuthCancel
import auth.login.WechatAuthError
import auth.login.WechatAuthEvent
import auth.login.WechatAuthIdle
import auth.login.WechatAuthSuccess
import com.valvivio.novuto.EmailLoginActivity
import com.valvivio.novuto.R
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import auth.showCodeCountdown

class EmailLoginStateCollector(
    private val activity: EmailLoginActivity,
    private val kind: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // The cast throws a ClassCastException if a kind-0 collector receives anything
                // other than an AuthUiState.
                val state = value as AuthUiState
                val isSending = state is LoadingAuthState
                // Only loading, pending and account-error states change the flag, so a
                // SuccessState that follows LoadingAuthState still sees it as true.
                if (isSending) {
                    activity.agreementChecked = true
                } else if (state is PendingState || state is AccountErrorState) {
                    activity.agreementChecked = false
                }
                // The mask stays up while loading, while awaiting phone binding, or on a success
                // reached through loading; a SuccessState with agreementChecked false hides it.
                activity.authLoadingMask.show(isSending || state is NeedPhoneBindState2 || (state is SuccessState && activity.agreementChecked))
                if (state is IdleAuthState || isSending) {
                    return
                } else if (state is PendingState) {
                    activity.loginButton.isEnabled = false
                    activity.loginButton.text = activity.getString(R.string.wecom_callback_failed)
                } else if (state is SuccessState) {
                    // A null token falls back to "" and is handled like a blank one: the flag and
                    // button are reset and no navigation starts.
                    if ((state.session.accessToken ?: "").isBlank()) {
                        Toast.makeText(activity, activity.getString(R.string.wecom_telegram_unlinked), Toast.LENGTH_SHORT).show()
                        activity.agreementChecked = false
                        activity.loginButton.text = "登录"
                        activity.updateLoginButton()
                        return
                    } else if (activity.agreementChecked && activity.loginReady) {
                        return
                    }
                    // The flag is captured before launching, so the coroutine uses its value at
                    // emission time and not any later change.
                    val wasChecked = activity.agreementChecked
                    if (wasChecked) {
                        activity.loginReady = true
                    }
                    activity.lifecycleScope.launch {
                        activity.emailLoginPostAuthJob(state, wasChecked)
                    }
                } else if (state is NeedPhoneBindState2) {
                    if (activity.loginReady) {
                        return
                    }
                    // Setting loginReady before launching makes a second NeedPhoneBindState return
                    // early at the check above.
                    activity.loginReady = true
                    activity.lifecycleScope.launch {
                        activity.authPostLoginNavigator.navigateAfterLogin(activity, state.session, "wechat", activity.cbAgreement.isChecked)
                    }
                } else if (state is AccountErrorState) {
                    Toast.makeText(activity, state.message, Toast.LENGTH_SHORT).show()
                    activity.viewModel.resetState()
                    activity.loginButton.text = "登录"
                    activity.updateLoginButton()
                }
            }
            1 -> {
                // The pair's second element may be any Number, for example 59L, and becomes 59 via
                // toInt.
                val (isEnabled, text) = value as Pair<*, *>
                activity.getCodeText.showCodeCountdown(isEnabled as Boolean, (text as Number).toInt())
            }
            2 -> {
                val message = value as String?
                if (message != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    // Clearing the message after the toast leaves null, which this branch ignores,
                    // so the same text is not shown again.
                    activity.viewModel.errorMessage.value = null
                }
            }
            else -> {
                when (val event = value as WechatAuthEvent) {
                    is WechatAuthIdle -> {}
                    is WechatAuthSuccess -> {
                        // The manager is reset before the agreement check, so the event is
                        // consumed even when the login is refused.
                        activity.wechatAuthManager.resetState()
                        if (!activity.cbAgreement.isChecked) {
                            Toast.makeText(activity, activity.getString(R.string.privacy_agreement_continue), Toast.LENGTH_SHORT).show()
                            return
                        }
                        val viewModel = activity.viewModel
                        val code = event.code
                        val agreed = activity.cbAgreement.isChecked
                        if (!viewModel.isLoggingIn()) {
                            // The auth state is set to loading before the launch, and the call
                            // runs in viewModelScope, which is tied to the view model's lifetime
                            // rather than the activity's.
                            viewModel.authState.value = LoadingAuthState
                            viewModel.viewModelScope.launch {
                                viewModel.wxLoginRouteCoroutine(code, agreed)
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
