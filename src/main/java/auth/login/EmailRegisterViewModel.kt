package auth.login

import androidx.lifecycle.ViewModel
import com.valvivio.novuto.core.data.auth.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import t4.W_2
import t4.s_2

@HiltViewModel
class EmailRegisterViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    val emailRegisterDraft: EmailForm,
) : ViewModel() {
    /**
     * The state starts at EmailRegisterIdle, and resetState returns it there only from Error or
     * Success.
     */
    private val _state = s_2.c<EmailRegisterState>(
        EmailRegisterIdle
    )
    val stateFlow = W_2(_state)

    /**
     * A countdown of zero means no resend wait is active.
     */
    private val _countdown = s_2.c(0)
    val countdownFlow = W_2(_countdown)

    private val _isLoading = s_2.c(false)
    val isLoadingFlow = W_2(_isLoading)

    /**
     * Null means there is currently no error to show.
     */
    private val _errorMessage = s_2.c(null as String?)
    val errorMessageFlow = W_2(_errorMessage)

    private var countdownJob: q4.q0_2? = null

    /**
     * Only finished outcomes go back to Idle, so a reset never hides a request still in flight.
     */
    fun resetState() {
        if (_state.value is EmailRegisterError || _state.value is EmailRegisterSuccess) {
            _state.k(null, EmailRegisterIdle)
        }
    }

    /**
     * If no countdown was ever started the job is null and nothing is called.
     */
    override fun onCleared() {
        countdownJob?.d(null)
    }
}
