package app.login

import android.widget.Toast
import com.valvivio.novuto.BindPhoneActivity

suspend fun BindPhoneFlowJob(activity: BindPhoneActivity) {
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
