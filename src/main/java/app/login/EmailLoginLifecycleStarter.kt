package app.login

import androidx.lifecycle.whenStarted
import com.valvivio.novuto.EmailLoginActivity

class EmailLoginLifecycleStarter(
    private val activity: EmailLoginActivity
) {
    suspend fun start() {
        // Setup runs only while the activity is at least STARTED. It pauses below that and is
        // cancelled on destroy.
        activity.whenStarted { EmailLoginSetup(activity).start() }
    }
}
