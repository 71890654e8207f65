/*
 * Collects the view model's bind state flow into a StateFlowCollector given mode 6, the button and
 * the activity.
 */
package app.login

import android.widget.Button
import app.route.StateFlowCollector
import com.valvivio.novuto.BindPhoneActivity

suspend fun BindPhoneButtonJob(receiver: BindPhoneActivity, button: Button) {
    receiver.apply {
        viewModel.bindStateFlow.collect(StateFlowCollector(6, button, this))
    }
}
