package app.login

import kotlinx.coroutines.CoroutineScope
import android.widget.Toast
import com.valvivio.novuto.BindPhoneActivity

class BindPhoneFlowJob(private val activity: BindPhoneActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.apply {
            // Each message is shown once, then cleared, so it does not show again; collect
            // suspends until errorFlow completes.
            viewModel.errorFlow.collect { message ->
                if (message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    viewModel.errorState.value = null
                }
            }
        }
    }
}
