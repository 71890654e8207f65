package app.login

import kotlinx.coroutines.CoroutineScope
import android.widget.TextView
import com.valvivio.novuto.ForgotPasswordActivity
import kotlinx.coroutines.flow.combine

class ForgotPasswordTextJob(private val receiver: ForgotPasswordActivity, private val view: TextView) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        receiver.apply {
            // This works like the bind-phone pairing, and mode 1 is handled the same as mode 0.
            combine(
                viewModel.loadingFlow,
                viewModel.countdownFlow,
            ) { loading, seconds -> loading to seconds }
                .collect(TextViewVisibilityCollector(view, 1))
        }
    }
}
