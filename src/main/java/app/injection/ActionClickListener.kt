/*
 * A single click listener serves buttons on several screens, with mode picking the action. Mode 0
 * leaves the minor-protection flow by aborting the account, clearing the session and stored auth
 * state, then closing every activity. Mode 1 validates the phone number and SMS code before
 * starting a bind. Mode 2 dismisses a retry dialog and restarts calibration, and any other mode
 * confirms a calibration that is ready. The three callbacks are cast differently in each mode, so
 * a caller must pass them in the order that branch expects, or the click throws
 * ClassCastException.
 */
package app.injection

import validation.AuthInputValidator
import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.calibration.CalibrationState
import app.calibration.ConfirmCalibrationTask
import auth.login.BindPhoneLoading
import com.valvivio.novuto.BindPhoneActivity
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.guide.MinorProtectionActivity
import kotlinx.coroutines.launch

// mode selects which click action this listener performs
class ActionClickListener(
    private val first: KeyEvent.Callback,
    private val second: KeyEvent.Callback,
    private val third: KeyEvent.Callback,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(it: View?) {
        when (mode) {
            0 -> {
                val acceptButton = first as Button
                val declineButton = second as Button
                val host = third as MinorProtectionActivity
                // Both buttons are disabled before the coroutine starts so repeated taps cannot
                // start the teardown twice; nothing here enables them again.
                acceptButton.isEnabled = false
                declineButton.isEnabled = false
                host.lifecycleScope.launch {
                    // Each teardown step runs in its own runCatching, so a failure in one still
                    // lets the later steps, the toast and finishAffinity run.
                    runCatching { host.accountRepository.underageAbort() }
                    runCatching { host.authRepository.clearSession() }
                    runCatching {
                        // reading the lateinit property fails if it was never injected
                        host.h5AuthStateWriter
                        host.h5AuthStateWriter.clear(host)
                    }
                    Toast.makeText(host, host.getString(2131689509), Toast.LENGTH_SHORT).show()
                    host.finishAffinity()
                }
            }
            1 -> {
                val phone = (first as EditText).text.toString().trim()
                val smsCode = (second as EditText).text.toString().trim()
                val host = third as BindPhoneActivity
                // The phone is checked before the code, so when both are invalid only the phone
                // toast appears.
                if (!AuthInputValidator.isValidPhone(phone)) {
                    Toast.makeText(host, 2131689527, Toast.LENGTH_SHORT).show()
                } else if (!AuthInputValidator.isValidCode(smsCode)) {
                    Toast.makeText(host, 2131689519, Toast.LENGTH_SHORT).show()
                } else {
                    val viewModel = host.viewModel
                    // Marking the state as loading before launching means a second tap during a
                    // pending bind does nothing.
                    if (viewModel.bindState.value !is BindPhoneLoading) {
                        viewModel.bindState.value = BindPhoneLoading
                        viewModel.viewModelScope.launch {
                            viewModel.bindPhone(phone, smsCode)
                        }
                    }
                }
            }
            2 -> {
                val isEnabled = (first as TextView).isEnabled
                // A disabled retry button ignores the click and leaves the dialog open.
                if (isEnabled) {
                    val dialog = second as AlertDialog
                    val host = third as CalibratingActivity
                    dialog.dismiss()
                    host.retryDialog = null
                    val controller = host.autoConfirmController
                    // The controller is cleared through clearAll, its two flags are reset and its
                    // state is set back to calibrating before restartCalibration, so the new run
                    // starts from that state.
                    controller.clearAll()
                    controller.awaitingResult = false
                    controller.suppressed = false
                    controller.state.value = CalibrationState.CALIBRATING
                    host.restartCalibration()
                }
            }
            else -> {
                val btn1 = second as TextView
                val btn2 = third as TextView
                val host = first as CalibratingActivity
                // The buttons are disabled on every tap in this mode, even when the state is not
                // ready and nothing else happens.
                CalibratingActivity.setButtonsEnabled(btn1, btn2, false)
                val controller = host.autoConfirmController
                if (controller.state.value == CalibrationState.READY_FOR_CONFIRMATION) {
                    // Without gyroReady the state falls back to calibrating instead of moving to
                    // confirming.
                    if (!controller.gyroReady) {
                        controller.setState(CalibrationState.CALIBRATING)
                    } else {
                        // A confirm task is launched only when no earlier one is still active, and
                        // its job is stored so the next tap can check it.
                        if (controller.feedbackJob == null || !controller.feedbackJob!!.isActive) {
                            controller.state.value = CalibrationState.CONFIRMING
                            val launchedJob = controller.scope.launch { ConfirmCalibrationTask(controller).run() }
                            controller.feedbackJob = launchedJob
                        }
                    }
                }
            }
        }
    }
}
