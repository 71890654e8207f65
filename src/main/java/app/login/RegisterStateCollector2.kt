/*
 * Applies RegisterActivity's flows to its views, and kind decides how value is cast. Kind 0 takes
 * AuthEvent registration states, kind 1 a (Boolean, Number) countdown pair for the get-code label,
 * kind 2 a nullable error message, and any other kind WechatAuthEvent callbacks. Kinds 0 to 2 only
 * update the screen, navigate or reset state. The WeChat branch is the one that starts work: after
 * a successful authorization it sets uiState to RegisterLoading and launches loginWithWechat. A
 * kind that does not match the collected flow fails with ClassCastException.
 */
package app.login

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import auth.showCodeCountdown
import auth.login.*
import com.valvivio.novuto.MobileLoginActivity
import com.valvivio.novuto.R
import com.valvivio.novuto.RegisterActivity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class RegisterStateCollector2(
    private val activity: RegisterActivity,
    private val kind: Int,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val authEvent = value as AuthEvent

                // The mask is shown for RegisterLoading and WechatSuccess, so it stays up while
                // WeChat navigation runs. Every other event hides it, including
                // RegisterSubmitting, which disables the register button instead.
                activity.authLoadingMask.show(
                    authEvent is RegisterLoading || authEvent is WechatSuccess,
                )

                when (authEvent) {
                    is IdleState2 -> Unit
                    is RegisterSubmitting -> {
                        activity.btnRegister.isEnabled = false
                        activity.btnRegister.text = "注册中…"
                    }
                    is RegisterLoading -> Unit
                    is SuccessNewState -> {
                        // A null or blank accessToken does not count as a login. The user sees the
                        // mobile_register_arrived message and the register button is restored
                        // instead of navigating.
                        if ((authEvent.session.accessToken ?: "").isBlank()) {
                            Toast.makeText(activity, activity.getString(R.string.mobile_register_arrived), Toast.LENGTH_SHORT).show()
                            activity.btnRegister.text = "注册"
                            activity.resetRegisterButton()
                        } else {
                            // Here the UI state is reset inside the launched coroutine before
                            // navigation starts, and the agreement checkbox state is passed along.
                            activity.lifecycleScope.launch {
                                activity.registerViewModel.resetUiState()
                                activity.authPostLoginNavigator.navigateAfterLogin(
                                    activity,
                                    authEvent.session,
                                    "phone",
                                    activity.cbAgreement.isChecked,
                                )
                            }
                        }
                    }
                    is WechatSuccess -> {
                        if ((authEvent.session.accessToken ?: "").isBlank()) {
                            Toast.makeText(activity, activity.getString(R.string.mobile_register_arrived), Toast.LENGTH_SHORT).show()
                            activity.registerViewModel.resetUiState()
                            activity.btnRegister.text = "注册"
                            activity.resetRegisterButton()
                        } else if (!activity.pendingChange) {
                            activity.pendingChange = true
                            activity.lifecycleScope.launch {
                                activity.authPostLoginNavigator.navigateAfterLogin(
                                    activity,
                                    authEvent.session,
                                    "wechat",
                                    activity.cbAgreement.isChecked,
                                )
                            }
                        }
                    }
                    is LoggedOutState -> {
                        // Opens MobileLoginActivity and finishes this screen, so Back does not
                        // return to registration.
                        Toast.makeText(activity, activity.getString(R.string.mobile_login_arrived), Toast.LENGTH_SHORT).show()
                        activity.registerViewModel.resetUiState()
                        activity.startActivity(Intent(activity, MobileLoginActivity::class.java))
                        activity.finish()
                    }
                    is ErrorState -> {
                        Toast.makeText(activity, authEvent.message, Toast.LENGTH_SHORT).show()
                        activity.registerViewModel.resetUiState()
                        activity.btnRegister.text = "注册"
                        activity.resetRegisterButton()
                    }
                }
            }

            1 -> {
                val pair = value as Pair<*, *>
                activity.tvGetCode.showCodeCountdown(
                    pair.first as Boolean,
                    (pair.second as Number).toInt(),
                )
            }

            2 -> {
                val msg = value as String?
                if (msg != null) {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    // Resetting errorMessage to null marks the message as shown, and the null
                    // check above skips it.
                    activity.registerViewModel.errorMessage.value = null
                }
            }

            else -> {
                val event = value as WechatAuthEvent
                when (event) {
                    is WechatAuthIdle -> Unit
                    is WechatAuthSuccess -> {
                        // Resetting the manager first consumes the callback whether or not the
                        // checks below pass.
                        activity.wechatAuthManager.resetState()
                        if (activity.validateChecks()) {
                            val viewModel = activity.registerViewModel
                            val code = event.code
                            val agreed = activity.cbAgreement.isChecked()
                            val uiState = viewModel.uiState
                            // Ignore the callback while a registration request is already running.
                            if (uiState.value !is RegisterSubmitting && uiState.value !is RegisterLoading) {
                                // RegisterLoading is assigned synchronously before the login
                                // coroutine starts, so a later WechatAuthSuccess already fails the
                                // check above. For example, two quick callbacks yield one
                                // loginWithWechat call.
                                uiState.value = RegisterLoading
                                viewModel.viewModelScope.launch {
                                    // Runs in viewModelScope rather than the activity's scope, so
                                    // the request continues across a configuration change.
                                    viewModel.loginWithWechat(code, agreed)
                                }
                            }
                        }
                    }
                    is WechatAuthError -> {
                        activity.wechatAuthManager.resetState()
                        // Only a toast is shown, and the screen state is left unchanged.
                        Toast.makeText(activity, event.message, Toast.LENGTH_SHORT).show()
                    }
                    WechatAuthCancel -> Unit
                }
            }
        }
    }
}
