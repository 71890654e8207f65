/*
 * Holds the login screen's state in four flows: the current auth event, the resend countdown, a
 * loading flag and an error message. Each mutable flow is also exposed read-only. Sending an SMS
 * code, SMS registration and WeChat login are handed to action objects. These actions get this
 * view model and write its flows and countdownJob directly. The UI calls resetUiState after
 * handling a final event, and onCleared stops any running countdown.
 */
package auth.login

import androidx.lifecycle.ViewModel
import com.valvivio.novuto.core.data.auth.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import javax.inject.Inject

@HiltViewModel
public class AuthViewModel @Inject constructor(
    public val authRepository: AuthRepository
) : ViewModel() {
    public val uiState: MutableStateFlow<AuthEvent> = MutableStateFlow(IdleState2)
    public val uiStateFlow: StateFlow<AuthEvent> = uiState.asStateFlow()

    public val countdownSeconds: MutableStateFlow<Int> = MutableStateFlow(0)
    public val countdownSecondsFlow: StateFlow<Int> = countdownSeconds.asStateFlow()

    public val loading: MutableStateFlow<Boolean> = MutableStateFlow(false)
    public val loadingFlow: StateFlow<Boolean> = loading.asStateFlow()

    public val errorMessage: MutableStateFlow<String?> = MutableStateFlow(null)
    public val errorMessageFlow: StateFlow<String?> = errorMessage.asStateFlow()

    /**
     * Kept so that a resend can cancel the previous countdown and onCleared can stop the current
     * one.
     */
    public var countdownJob: Job? = null

    /**
     * Only ErrorState, LoggedOutState, SuccessNewState and WechatSuccess go back to IdleState2;
     * any other state, such as one still in progress, is left unchanged.
     */
    public fun resetUiState() {
        when (uiState.value) {
            is ErrorState -> uiState.value = IdleState2
            is LoggedOutState -> uiState.value = IdleState2
            is SuccessNewState -> uiState.value = IdleState2
            is WechatSuccess -> uiState.value = IdleState2
            else -> {}
        }
    }

    override fun onCleared() {
        countdownJob?.cancel()
    }

    public suspend fun sendSmsCode(phone: String): Unit = SendSmsCodeAction(this, phone).invoke()

    /**
     * agreementChecked becomes the action's rememberMe flag.
     */
    public suspend fun registerWithSms(phone: String, code: String, agreementChecked: Boolean): Unit =
        SmsLoginAction(this, phone, code, agreementChecked).invoke()

    public suspend fun loginWithWechat(code: String, agreementChecked: Boolean): Unit =
        WxLoginAction(this, code, agreementChecked).invoke()
}
