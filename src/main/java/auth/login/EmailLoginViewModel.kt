/*
 * Holds the email login screen's state as private mutable flows behind read-only views, while this
 * package's extension functions run login, code sending and the countdown by writing the internal
 * flows. resetState returns finished results to idle, isLoggingIn reports a running login, and
 * onCleared stops the countdown.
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

/**
 * 邮箱登录页 ViewModel
 *
 * 与手机号登录页的 [LoginViewModel2] 同构：单一状态流 [authState] 驱动 UI，
 * 登录、发码与倒计时由本包内的扩展函数完成。
 */
@HiltViewModel
class EmailLoginViewModel @Inject constructor(
    internal val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Internal so the package's extension functions can write it; the UI only reads authStateFlow.
     */
    internal val authState = MutableStateFlow<AuthUiState>(IdleAuthState)
    val authStateFlow: StateFlow<AuthUiState> = authState.asStateFlow()

    /** 验证码倒计时剩余秒数，0 表示倒计时结束 */
    internal val countdown = MutableStateFlow(0)
    val countdownFlow: StateFlow<Int> = countdown.asStateFlow()

    /**
     * Countdown coroutine, kept so onCleared can cancel it.
     */
    internal var timerJob: Job? = null

    /** 发送验证码中 */
    internal val loading = MutableStateFlow(false)
    val loadingFlow: StateFlow<Boolean> = loading.asStateFlow()

    /** 错误消息（如发送验证码失败） */
    internal val errorMessage = MutableStateFlow<String?>(null)
    val errorMessageFlow: StateFlow<String?> = errorMessage.asStateFlow()

    /**
     * 将错误、成功、需绑定手机号状态重置为空闲态；进行中的请求不受影响。
     */
    fun resetState() {
        val current = authState.value
        // PendingState and LoadingAuthState fall through untouched, so a running login keeps its
        // state.
        if (current is AccountErrorState || current is SuccessState || current is NeedPhoneBindState2) {
            authState.value = IdleAuthState
        }
    }

    /**
     * 是否处于正在执行登录的繁忙状态
     */
    fun isLoggingIn(): Boolean {
        val current = authState.value
        // Both the email login and the WeChat exchange count as busy.
        return current is PendingState || current is LoadingAuthState
    }

    override fun onCleared() {
        // Cancels the countdown so it stops ticking once the ViewModel is gone.
        timerJob?.cancel()
    }
}
