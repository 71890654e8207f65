package app.login

import kotlinx.coroutines.CoroutineScope
import android.widget.Button
import app.route.StateFlowCollector
import com.valvivio.novuto.BindPhoneActivity

class BindPhoneButtonJob(private val receiver: BindPhoneActivity, private val button: Button) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        receiver.apply {
            // Mode 6 selects the collector's branch, and collect suspends until bindStateFlow
            // completes.
            viewModel.bindStateFlow.collect(StateFlowCollector(6, button, this))
        }
    }
}
