package app.login

import androidx.lifecycle.whenStarted
import com.valvivio.novuto.MobileLoginActivity

class MobileLoginLifecycleStarter(
    private val activity: MobileLoginActivity
) {
    suspend fun start() {
        // Setup runs only while the activity is at least STARTED. It pauses below that and is
        // cancelled on destroy.
        activity.whenStarted { MobileLoginSetup(activity).start() }
    }
}
