/*
 * Collects the view model's error flow into a RideDispatcher built with the activity and mode 6.
 */
package app.login

import app.ride.ui.RideDispatcher
import com.valvivio.novuto.ForgotPasswordActivity

suspend fun ForgotPasswordFlowJob(activity: ForgotPasswordActivity) {
    activity.apply {
        viewModel.errorFlow.collect(
            RideDispatcher(this, 6))
    }
}
