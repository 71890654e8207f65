package app.login

import androidx.lifecycle.whenStarted
import com.valvivio.novuto.EmailLoginActivity

class EmailLoginLifecycleCollector(
    private val activity: EmailLoginActivity
) {
    suspend fun start() {
        // WeChat collection is paused while the activity is below STARTED and is cancelled on
        // destroy.
        activity.whenStarted { EmailLoginWechatAuthFlowCollector(activity).start() }
    }
}
