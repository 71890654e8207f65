/*
 * Runs the RegisterSetup block while the activity is at least STARTED, cancelling it on stop and
 * relaunching it on each restart.
 */
package app.login

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.RegisterActivity

suspend fun RegisterActivityLifecycleJob(activity: RegisterActivity) {
    activity.apply {
        repeatOnLifecycle(Lifecycle.State.STARTED, RegisterSetup(activity, null) as suspend CoroutineScope.() -> Unit)
    }
}
