package app.login

import kotlinx.coroutines.CoroutineScope
import android.widget.Button
import app.route.StateFlowCollector
import com.valvivio.novuto.ForgotPasswordActivity

class ForgotPasswordButtonJob(private val activity: ForgotPasswordActivity, private val button: Button) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.apply {
            // Mode 7 selects the collector's branch, and collect suspends until smsStateFlow
            // completes.
            viewModel.smsStateFlow.collect(StateFlowCollector(7, button, this))
        }
    }
}
