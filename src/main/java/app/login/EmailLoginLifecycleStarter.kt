/*
 * Runs EmailLoginSetup as the block that repeats while the email login activity is started, and
 * cancels it on stop.
 */
package app.login

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.EmailLoginActivity

class EmailLoginLifecycleStarter(
    private val activity: EmailLoginActivity
) {
    suspend fun start() {
        // The cast must succeed at runtime, or a ClassCastException is thrown before any
        // collection starts.
        activity.repeatOnLifecycle(Lifecycle.State.STARTED, EmailLoginSetup(activity, null) as suspend CoroutineScope.() -> Unit)
    }
}
