package auth.login

import androidx.lifecycle.ViewModel
import com.valvivio.novuto.core.data.auth.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import auth.EmailRegisterDraft
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

@HiltViewModel
class EmailRegisterViewModel @Inject constructor(
    val authRepository: AuthRepository,
    val emailRegisterDraft: EmailRegisterDraft,
) : ViewModel() {
    /**
     * The state starts at EmailRegisterIdle, and resetState returns it there only from Error or
     * Success. The flows are public so the actions in this package (EmailLoginAction,
     * SendEmailCodeAction) can write them.
     */
    val stateFlow = MutableStateFlow<EmailRegisterState>(
        EmailRegisterIdle
    )

    /**
     * A countdown of zero means no resend wait is active.
     */
    val codeFlow = MutableStateFlow(0)

    val loadingFlow = MutableStateFlow(false)

    /**
     * Null means there is currently no error to show.
     */
    val errorFlow = MutableStateFlow(null as String?)

    var job: Job? = null

    /**
     * Only finished outcomes go back to Idle, so a reset never hides a request still in flight.
     */
    fun resetState() {
        if (stateFlow.value is Error || stateFlow.value is Success) {
            stateFlow.value = EmailRegisterIdle
        }
    }

    /**
     * If no countdown was ever started the job is null and nothing is called.
     */
    override fun onCleared() {
        job?.cancel()
    }
}
