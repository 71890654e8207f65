package app.session

import auth.login.AuthContextHolder
import auth.login.LogoutAction
import kotlinx.coroutines.launch

/**
 * Sends the user back to login once the session has expired. Many requests can fail at the same
 * time; only the first report logs out, until the next login clears the flag again
 * (AuthSessionNavigator).
 */
class ReauthTrigger(
    private val coordinator: AuthContextHolder,
) : SessionExpiredNotifier {
    override fun notifyExpired() {
        synchronized(coordinator.lock) {
            if (coordinator.registered) return
            coordinator.registered = true
        }
        coordinator.scope.launch {
            LogoutAction(coordinator.scope, coordinator).invoke()
        }
    }
}
