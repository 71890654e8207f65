package app.session

import auth.login.AuthContextHolder
import auth.login.LogoutAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Sends the user back to login once the session has expired. Many requests can fail at the same
 * time; only the first report logs out, until the next login clears the flag again
 * (AuthSessionNavigator). A call left from a session already ended (signed out) has none to end.
 */
class ReauthTrigger(
    private val coordinator: AuthContextHolder,
) : SessionExpiredNotifier {
    override fun notifyExpired() {
        coordinator.scope.launch {
            if (coordinator.authDataStore.getSession().first() == null) return@launch
            synchronized(coordinator.lock) {
                if (coordinator.registered) return@launch
                coordinator.registered = true
            }
            LogoutAction(coordinator.scope, coordinator).invoke()
        }
    }
}
