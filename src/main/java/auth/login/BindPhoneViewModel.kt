/*
 * Holds the phone-binding screen's state as mutable flows, each with a read-only view: bind
 * result, countdown seconds, loading flag and error text. Helper classes in this package write
 * these flows and timerJob directly through the public properties. SendBindCodeSuspend stores the
 * running countdown in timerJob so that only one countdown runs at a time. bindPhone runs in the
 * caller's coroutine rather than launching its own.
 */
package auth.login

import androidx.lifecycle.ViewModel
import com.valvivio.novuto.core.data.auth.AccountRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class BindPhoneViewModel @Inject constructor(
    val repository: AccountRepository
) : ViewModel() {

    val bindState =
        MutableStateFlow<BindUiState>(BindUiState.Idle)
    val bindStateFlow =
        bindState.asStateFlow()

    // ======================
    // 倒计时
    // ======================

    val countdownState =
        MutableStateFlow(0)
    val countdownFlow =
        countdownState.asStateFlow()

    /**
     * Holds the current countdown coroutine. It is replaced on each successful code send and
     * cancelled when the view model is cleared.
     */
    var timerJob: Job? = null

    // ======================
    // Loading
    // ======================

    val loadingState =
        MutableStateFlow(false)
    val loadingFlow =
        loadingState.asStateFlow()

    // ======================
    // 错误
    // ======================

    val errorState =
        MutableStateFlow<String?>(null)
    val errorFlow =
        errorState.asStateFlow()

    /**
     * Cancels a running countdown so it stops writing countdownState after the screen is gone.
     */
    override fun onCleared() {
        timerJob?.cancel()
    }

    /** Binds [phone] to the signed-in account with the SMS [code]; the result lands in bindState. */
    suspend fun bindPhone(phone: String, code: String) = BindPhoneSuspend(this, phone, code).invoke()
    /**
     * Returns to Idle only from a finished result. Idle and any other state are left unchanged.
     */
    fun resetBindState() {
        if (
            bindState.value is BindErrorState ||
            bindState.value is SuccessBindState
        ) {
            bindState.value = BindUiState.Idle
        }
    }
}
