/*
 * Serves as one click listener for several screens. The constructor pairs a target, either a
 * screen or a checkbox, with an integer code, and onClick picks its branch from that code. The
 * branches toggle a checkbox, close a screen, open registration, submit a new password, or cancel
 * a pending scan and then close. For the password branch it checks both fields first, then puts
 * the screen's view model into PasswordLoading and runs setPassword in the view model's scope.
 */
package app.injection

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.Toast

import androidx.lifecycle.viewModelScope

import com.valvivio.novuto.AgreementActivity
import com.valvivio.novuto.HomeActivity
import com.valvivio.novuto.RegisterActivity
import com.valvivio.novuto.SetPasswordActivity
import com.valvivio.novuto.ble.QrScanActivity
import com.valvivio.novuto.ble.ScanBleActivity

import validation.AuthInputValidator

import kotlinx.coroutines.launch

import auth.login.PasswordLoading
import auth.login.setPassword

import app.calibration.BindAccessPolicy

/**
 * action picks the branch, and target is cast to the type that branch expects; a mismatched pair
 * throws ClassCastException.
 * (The ride panel's session button, another kind, is handled in RideStatsPanel itself.)
 */
class ClickHandler2(
    private val target: KeyEvent.Callback,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // A code outside 0 to 5 matches no branch, so the click does nothing.
        when (action) {
            0 -> {
                val checkBox = target as CheckBox
                checkBox.isChecked = !checkBox.isChecked
            }
            1 -> (target as AgreementActivity).finish()
            2 -> {
                val activity = target as HomeActivity
                activity.startActivity(Intent(activity, RegisterActivity::class.java))
            }
            3 -> {
                val activity = target as SetPasswordActivity
                val password = activity.etPassword.text.toString()
                val confirmPassword = activity.etPasswordConfirm.text.toString()
                // The rule check comes before the match check, so a password that breaks the rule
                // and also differs from its confirmation shows only the first toast.
                if (!AuthInputValidator.passwordRule.matches(password)) {
                    Toast.makeText(
                        activity,
                        "\u5bc6\u7801\u9700 8-32 \u4f4d\u4e14\u540c\u65f6\u5305\u542b\u5b57\u6bcd\u548c\u6570\u5b57",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (password != confirmPassword) {
                    Toast.makeText(activity, "\u4e24\u6b21\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4", Toast.LENGTH_SHORT).show()
                } else {
                    val viewModel = activity.viewModel
                    val state = viewModel._state
                    // If a submission is already loading, another tap does nothing. The state is
                    // set before launch, so a quick second tap is blocked even before the
                    // coroutine starts.
                    if (state.value !is PasswordLoading) {
                        state.value = PasswordLoading
                        viewModel.viewModelScope.launch { viewModel.setPassword(password, confirmPassword) }
                    }
                }
            }
            4 -> {
                val activity = target as QrScanActivity
                // The pending scan is cancelled under BindAccessPolicy.lock before the screen closes.
                synchronized(BindAccessPolicy.lock) {
                    // A null pendingScan skips the cancel. Holding the lock orders this cancel
                    // against any other block that synchronizes on the same lock.
                    BindAccessPolicy.pendingScan?.cancel(null)
                }
                activity.finish()
            }
            5 -> (target as ScanBleActivity).finish()
        }
    }
}
