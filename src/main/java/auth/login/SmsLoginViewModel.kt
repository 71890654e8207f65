/*
 * Holds the state of an SMS-code password screen as mutable flows with read-only views: a
 * ResetPasswordState result, countdown seconds, loading flag and error text. SendSmsCodeSuspend
 * and SmsCountdownSuspend write countdownState, timerJob, errorState and loadingState through the
 * public properties. login guards against re-entry by checking for LoadingSmsState, sets that
 * state, then launches resetPassword in viewModelScope. onCleared cancels any running countdown.
 */
package auth.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valvivio.novuto.core.data.auth.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SmsLoginViewModel @Inject constructor(
    val repository: AuthRepository
) : ViewModel() {

    val smsState =
        MutableStateFlow<ResetPasswordState>(ResetPasswordState.Idle)
    val smsStateFlow =
        smsState.asStateFlow()

    val countdownState =
        MutableStateFlow(0)
    val countdownFlow =
        countdownState.asStateFlow()
    var timerJob: Job? = null

    val loadingState =
        MutableStateFlow(false)
    val loadingFlow =
        loadingState.asStateFlow()

    val errorState =
        MutableStateFlow<String?>(null)
    val errorFlow =
        errorState.asStateFlow()

    override fun onCleared() {
        timerJob?.cancel()
    }
    /**
     * Only a finished error or success returns to Idle. LoadingSmsState is left alone, so an
     * in-flight request is not reset.
     */
    fun resetSmsState() {
        if (
            smsState.value is ResetPasswordError ||
            smsState.value is ResetPasswordSuccess
        ) {
            smsState.value = ResetPasswordState.Idle
        }
    }
    /**
     * Resets the password of a phone (email null) or email (phone null) account.
     */
    fun login(phone: String?, email: String?, code: String, newPassword: String, confirmPassword: String) {
        // Repeated calls while loading return at once. Later calls run only after smsState leaves
        // LoadingSmsState.
        if (smsState.value is LoadingSmsState) return
        smsState.value = LoadingSmsState

        viewModelScope.launch {

            resetPassword(phone, email, code, newPassword, confirmPassword)
        }
    }
}
