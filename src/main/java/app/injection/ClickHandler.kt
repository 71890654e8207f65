/*
 * One click listener shared by several screens. index picks the branch, and action and fragment
 * are cast to the types that branch expects, so a mismatched pairing throws ClassCastException on
 * click. Branch 0 finishes the guide consent step, 1 and 2 request verification codes, 3 starts
 * home login and 4 forwards a device bind. Any other index, including negative ones, opens the
 * ride stats activity.
 */
package app.injection

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.calibration.BleDeviceItem
import app.calibration.DeviceAdapter
import app.login.homeLoginLambda
import app.ride4.RideStatsPanel
import auth.login.SendBindCodeSuspend
import auth.login.SendSmsCodeSuspend
import auth.login.sendResetCode
import com.valvivio.novuto.BindPhoneActivity
import com.valvivio.novuto.ForgotPasswordActivity
import com.valvivio.novuto.HomeActivity
import com.valvivio.novuto.R
import com.valvivio.novuto.guide.GuideActivity
import validation.AuthInputValidator
import kotlinx.coroutines.launch

class ClickHandler(
    private val index: Int,
    private val action: Any,
    private val fragment: Any
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            // This branch acts only while the checkbox is ticked. It routes to the destination
            // carried in the launching intent, falling back to 1 when that extra is absent, then
            // finishes the guide activity.
            0 -> {
                if ((action as CheckBox).isChecked) {
                    val activity = (fragment as ConsentFragment).activity as GuideActivity
                    val dest = activity.getIntent().getIntExtra("novuto.guide.completion_destination", 1)
                    val cContext: GuideActivity = activity
                    GuideRouter.route(cContext, dest)
                    activity.finish()
                }
            }
            // An invalid phone only shows a toast. A valid one starts SendBindCodeSuspend in the
            // view model's scope, so the request is not tied to this click's view.
            1 -> {
                val phone = (action as EditText).getText().toString().trim()
                val b = fragment as BindPhoneActivity
                if (!AuthInputValidator.isValidPhone(phone)) {
                    Toast.makeText(b, R.string.bind_phone_phone_invalid, 0).show()
                } else {
                    val viewModel = b.viewModel
                    val sending = viewModel.loadingState
                    // Only one request at a time, and none while the resend countdown runs.
                    if (!sending.value && viewModel.countdownState.value <= 0) {
                        // loadingState is set to true before launching, so a second tap fails the
                        // guard above and is ignored. The old error is also cleared before the new
                        // request starts.
                        sending.value = true
                        viewModel.errorState.value = null
                        viewModel.viewModelScope.launch { SendBindCodeSuspend(viewModel, phone).invoke() }
                    }
                }
            }
            // isEmailMode chooses between an email reset code through sendResetCode and an SMS
            // code through SendSmsCodeSuspend. Both paths use the same loading and countdown guard
            // as branch 1.
            2 -> {
                val b = fragment as ForgotPasswordActivity
                val trim = (action as EditText).getText().toString().trim()
                if (b.isEmailMode) {
                    if (!AuthInputValidator.emailRule.matches(trim.trim())) {
                        Toast.makeText(b, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u90ae\u7bb1\u5730\u5740", 0).show()
                    } else {
                        val viewModel = b.viewModel
                        val sending = viewModel.loadingState
                        if (!sending.value && viewModel.countdownState.value <= 0) {
                            sending.value = true
                            viewModel.errorState.value = null
                            viewModel.viewModelScope.launch { viewModel.sendResetCode(trim) }
                        }
                    }
                } else if (!AuthInputValidator.isValidPhone(trim)) {
                    Toast.makeText(b, R.string.bind_phone_phone_invalid, 0).show()
                } else {
                    val viewModel = b.viewModel
                    val sending = viewModel.loadingState
                    if (!sending.value && viewModel.countdownState.value <= 0) {
                        sending.value = true
                        viewModel.errorState.value = null
                        viewModel.viewModelScope.launch { SendSmsCodeSuspend(viewModel, trim).invoke() }
                    }
                }
            }
            3 -> {
                val aBtn = action as Button
                // The button is disabled before login starts and is handed to homeLoginLambda. The
                // coroutine runs in the activity's lifecycleScope, so it is cancelled when the
                // activity is destroyed.
                aBtn.setEnabled(false)
                val b = fragment as HomeActivity
                b.lifecycleScope.launch { homeLoginLambda(b, aBtn) }
            }
            // Here action is the adapter and fragment is the tapped item, which is passed to the
            // adapter's onBindClick callback.
            4 -> {
                (action as DeviceAdapter).onBindClick.invoke(fragment as BleDeviceItem)
            }
            else -> {
                val panel = action as RideStatsPanel
                val context = fragment as Context
                // The activity named by panel.activityClassName opens only when no ride is active.
                // Any exception while starting it is swallowed, and the click then does nothing.
                if (!panel.isRideActive()) {
                    try {
                        val intent = Intent().setClassName(context, panel.activityClassName)
                        intent.addFlags(268435456)
                        context.startActivity(intent)
                    } catch (ignored: Exception) { }
                }
            }
        }
    }
}
