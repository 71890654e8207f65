package app.login

import kotlinx.coroutines.CoroutineScope
import android.widget.TextView
import com.valvivio.novuto.BindPhoneActivity
import kotlinx.coroutines.flow.combine

class BindPhoneTextViewJob(private val receiver: BindPhoneActivity, private val view: TextView) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        receiver.apply {
            // The view gets nothing until loadingFlow and countdownFlow have each emitted once.
            combine(
                viewModel.loadingFlow,
                viewModel.countdownFlow,
            ) { loading, seconds -> loading to seconds }
                .collect(TextViewVisibilityCollector(view, 0))
        }
    }
}
