/*
 * Runs the EmailRegisterCodeSetup block while the activity is at least STARTED, restarting it on
 * each return to STARTED and suspending until destruction.
 */
package app.login

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.EmailRegisterCodeActivity

suspend fun EmailRegisterCodeStateJob(activity: EmailRegisterCodeActivity) {
    activity.apply {
        repeatOnLifecycle(Lifecycle.State.STARTED, EmailRegisterCodeSetup(activity, null) as suspend CoroutineScope.() -> Unit)
    }
}
