/*
 * Keeps login screen state in a flow that starts at LoginIdle. Actions in this package write
 * _state, and screens read the read-only stateFlow.
 */
package auth.login

import android.util.Patterns
import androidx.lifecycle.ViewModel
import com.valvivio.novuto.core.data.auth.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.MutableStateFlow

@HiltViewModel
class LoginViewModel @Inject constructor(
    val authRepository: AuthRepository,
) : ViewModel() {
    val _state = MutableStateFlow<LoginState>(
        LoginIdle
    )
    val stateFlow = _state.asStateFlow()

    fun resetState() {
        // Only error, code-sent and WeChat success go back to idle; any other state is left as it
        // is.
        if (_state.value is LoginError || _state.value is EmailCodeSent || _state.value is WechatLoginSuccess) {
            _state.value = LoginIdle
        }
    }

    companion object {
        fun isValidEmail(email: String): Boolean {
            // The whole string must match Android's email pattern, not just a part of it.
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }
}
