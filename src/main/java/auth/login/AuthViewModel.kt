package auth.login

import androidx.lifecycle.ViewModel
import com.valvivio.novuto.core.data.auth.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
public class AuthViewModel(
    public val authRepository: AuthRepository
) : ViewModel() {
    /**
     * The mutable flows are public so the action classes can write them; observers use the
     * read-only views.
     */
    public val uiState: MutableStateFlow<AuthEvent> = MutableStateFlow(AuthEvent.Idle)
    public val uiStateFlow: StateFlow<AuthEvent> = uiState.asStateFlow()

    public val countdownSeconds: MutableStateFlow<Int> = MutableStateFlow(0)
    public val countdownSecondsFlow: StateFlow<Int> = countdownSeconds.asStateFlow()

    public val loading: MutableStateFlow<Boolean> = MutableStateFlow(false)
    public val loadingFlow: StateFlow<Boolean> = loading.asStateFlow()

    public val errorMessage: MutableStateFlow<String?> = MutableStateFlow(null)
    public val errorMessageFlow: StateFlow<String?> = errorMessage.asStateFlow()

    public var countdownJob: Job? = null

    /**
     * Returns any finished event to Idle so it is handled once; Idle and other states stay as they
     * are.
     */
    public fun resetUiState() {
        when (uiState.value) {
            is AuthEvent.Error -> uiState.value = AuthEvent.Idle
            is AuthEvent.LoggedOut -> uiState.value = AuthEvent.Idle
            is AuthEvent.SuccessNew -> uiState.value = AuthEvent.Idle
            is WechatSuccess -> uiState.value = AuthEvent.Idle
            else -> {}
        }
    }

    /**
     * Cancels a countdown still running when the view model is cleared.
     */
    override fun onCleared() {
        countdownJob?.cancel()
    }
}
