/*
 * Collects WeChat auth state for the email login activity only while it is started, restarting
 * collection each time it returns to started.
 */
package app.login

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvivio.novuto.EmailLoginActivity

class EmailLoginLifecycleCollector(
    private val activity: EmailLoginActivity
) {
    suspend fun start() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) { EmailLoginWechatAuthFlowCollector(activity).start() }
    }
}
