/*
 * Pairs the latest loading flag with the latest countdown seconds and shows each pair on the text
 * view through a TextViewVisibilityCollector with mode 1.
 */
package app.login

import android.widget.TextView
import com.valvivio.novuto.ForgotPasswordActivity
import kotlinx.coroutines.flow.combine

suspend fun ForgotPasswordTextJob(receiver: ForgotPasswordActivity, view: TextView) {
    receiver.apply {
        combine(
            viewModel.loadingFlow,
            viewModel.countdownFlow,
        ) { loading, seconds -> loading to seconds }
            .collect(TextViewVisibilityCollector(view, 1))
    }
}
