/*
 * Keeps the password-setting result in a flow that starts at PasswordSetIdle; setPassword writes
 * it.
 */
package auth.login

import androidx.lifecycle.ViewModel
import com.valvivio.novuto.core.data.auth.AccountRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.MutableStateFlow

@HiltViewModel
class PasswordSetViewModel @Inject constructor(
    val accountRepository: AccountRepository,
) : ViewModel() {
    val _state = MutableStateFlow<PasswordSetResult>(
        PasswordSetIdle
    )
    val stateFlow = _state.asStateFlow()

    fun resetState() {
        // Only error and success are reset, so an in-between state survives.
        if (_state.value is PasswordSetError || _state.value is PasswordSetSucceeded) {
            _state.value = PasswordSetIdle
        }
    }
}
