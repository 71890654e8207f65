/*
 * Pairs the latest loading flag with the latest countdown seconds, emitting once both flows have a
 * value, and shows each pair on the text view.
 */
package app.login

import android.widget.TextView
import com.valvivio.novuto.BindPhoneActivity
import kotlinx.coroutines.flow.combine

suspend fun BindPhoneTextViewJob(receiver: BindPhoneActivity, view: TextView) {
    receiver.apply {
        combine(
            viewModel.loadingFlow,
            viewModel.countdownFlow,
        ) { loading, seconds -> loading to seconds }
            .collect(TextViewVisibilityCollector(view, 0))
    }
}
