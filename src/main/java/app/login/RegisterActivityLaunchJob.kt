/*
 * Runs RegisterWechatAuthJob while the activity is at least STARTED, restarting it on each return
 * to STARTED.
 */
package app.login

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvivio.novuto.RegisterActivity

suspend fun RegisterActivityLaunchJob(activity: RegisterActivity) {
    activity.apply {
        repeatOnLifecycle(Lifecycle.State.STARTED) { RegisterWechatAuthJob(activity) }
    }
}
