package app.session

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.login.SingletonComponentImpl
import com.valvivio.novuto.core.common.AppError
import com.valvivio.novuto.core.data.auth.AuthRepository
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import result.AppResult

/** What the riding screen reads of the login session: requests to run and what to show. */
data class SessionState(
    val syncRequested: Boolean = false,
    val uploadRequested: Boolean = false,
    val sessionExpired: Boolean = false,
    val showRetryDialog: Boolean = false,
    val message: String? = null,
)

/**
 * The riding screen's login session. A refresh renews the tokens (AuthRepository.refreshSession);
 * once renewed, the finished ride's sync and the telemetry upload are requested from the screen. A
 * refused refresh (401/403, or no refresh token) expires the session, and a refresh after that logs
 * out to the login screen; a network failure offers a retry.
 */
class SessionViewModel(application: Application) : AndroidViewModel(application) {
    private val authRepository: AuthRepository =
        ((application as GeneratedComponentManager<*>).generatedComponent() as SingletonComponentImpl)
            .authRepositoryProvider.get() as AuthRepository

    private val sessionExpiredNotifier: SessionExpiredNotifier =
        ((application as GeneratedComponentManager<*>).generatedComponent() as SingletonComponentImpl)
            .reauthTriggerProvider.get() as SessionExpiredNotifier

    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state.asStateFlow()

    fun refresh() {
        // The riding screen's expired-session dialog confirms through refresh: the rider logs in again.
        if (_state.value.sessionExpired) return sessionExpiredNotifier.notifyExpired()
        viewModelScope.launch {
            _state.update { it.copy(showRetryDialog = false) }
            when (val result = authRepository.refreshSession()) {
                is AppResult.Success -> _state.update { it.copy(syncRequested = true, uploadRequested = true) }
                is AppResult.Failure -> {
                    val error = result.error
                    val refused = error is AppError.Business && (error.code == 401 || error.code == 403)
                    _state.update {
                        if (refused) {
                            it.copy(sessionExpired = true, message = "登录已过期，请重新登录")
                        } else {
                            it.copy(showRetryDialog = true, message = error.message)
                        }
                    }
                }
            }
        }
    }

    fun retry() = refresh()

    fun onSyncHandled() = _state.update { it.copy(syncRequested = false) }

    fun onUploadHandled() = _state.update { it.copy(uploadRequested = false) }

    fun consumeMessage() = _state.update { it.copy(message = null) }
}
