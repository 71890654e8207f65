/*
 * Collects the view model's error flow into a RideDispatcher built with the activity and mode 5.
 */
package app.login

import app.ride.ui.RideDispatcher
import com.valvivio.novuto.BindPhoneActivity

suspend fun BindPhoneFlowJob(activity: BindPhoneActivity) {
    activity.apply {
        viewModel.errorFlow.collect(
            RideDispatcher(this, 5))
    }
}
