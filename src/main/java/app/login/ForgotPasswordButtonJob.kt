/*
 * Collects the view model's SMS state flow into a StateFlowCollector given mode 7, the button and
 * the activity.
 */
package app.login

import android.widget.Button
import app.route.StateFlowCollector
import com.valvivio.novuto.ForgotPasswordActivity

suspend fun ForgotPasswordButtonJob(activity: ForgotPasswordActivity, button: Button) {
    activity.apply {
        viewModel.smsStateFlow.collect(StateFlowCollector(7, button, this))
    }
}
