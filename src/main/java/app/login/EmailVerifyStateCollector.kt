/*
 * Applies values from the email-code screen's view model flows to EmailRegisterCodeActivity's
 * views, and kind decides how value is cast. Kind 0 takes EmailRegisterState and drives the
 * confirm button, toasts and post-login navigation. Kind 1 takes a (Boolean, Number) pair for the
 * resend countdown, and any other kind takes a nullable error string. A kind that does not match
 * the collected flow fails with ClassCastException on the first value.
 */
package app.login

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import auth.showCodeCountdown
import auth.login.*
import com.valvivio.novuto.EmailRegisterCodeActivity
import com.valvivio.novuto.R
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class EmailVerifyStateCollector(
    private val activity: EmailRegisterCodeActivity,
    private val kind: Int,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val state = value as EmailRegisterState
                when (state) {
                    is EmailRegisterIdle -> Unit
                    is EmailVerifyLoading -> {
                        activity.btnConfirm.isEnabled = false
                        activity.btnConfirm.text = "验证中…"
                    }
                    is Success -> {
                        // A null or blank accessToken does not count as a login. The user sees the
                        // mobile_register_arrived message, the state is reset, the button label is
                        // restored and submitCode is called instead of navigating.
                        if ((state.session.accessToken ?: "").isBlank()) {
                            Toast.makeText(activity, activity.getString(R.string.mobile_register_arrived), Toast.LENGTH_SHORT).show()
                            activity.viewModel.resetState()
                            activity.btnConfirm.text = "确认"
                            EmailRegisterCodeActivity.submitCode(activity)
                        } else {
                            // Navigation runs in its own coroutine, so emit returns at once.
                            // resetState follows only after navigateAfterLogin has returned.
                            activity.lifecycleScope.launch {
                                activity.authPostLoginNavigator.navigateAfterLogin(
                                    activity,
                                    state.session,
                                    "email",
                                    activity.fromDraft,
                                )
                                activity.viewModel.resetState()
                            }
                        }
                    }
                    is Error -> {
                        Toast.makeText(activity, state.message, Toast.LENGTH_SHORT).show()
                        activity.viewModel.resetState()
                        activity.btnConfirm.text = "确认"
                        EmailRegisterCodeActivity.submitCode(activity)
                    }
                }
            }

            1 -> {
                val pair = value as Pair<*, *>
                activity.tvResendCode.showCodeCountdown(
                    pair.first as Boolean,
                    (pair.second as Number).toInt(),
                )
            }

            else -> {
                val msg = value as String?
                if (msg != null) {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                    // Resetting errorFlow to null marks the message as shown, and the null check
                    // above skips it.
                    activity.viewModel.errorFlow.value = null
                }
            }
        }
    }
}
