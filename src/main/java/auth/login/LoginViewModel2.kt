/*
 * Holds the login screen's state in mutable flows that the UI sees only through read-only
 * StateFlow views. Suspending extension functions in this package write to those flows. authState
 * carries the login outcome; countdown carries the resend-code timer; loading and errorMessage
 * track the code-sending request. timerJob keeps the running countdown, so a new send can replace
 * it and clearing the model can stop it.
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
 * 登录页 ViewModel
 *
 * 采用单一状态流 [authState] 驱动 UI。
 */
@HiltViewModel
class LoginViewModel2 @Inject constructor(
    internal val authRepository: AuthRepository,
    wechatAuthManager: WechatLoginManager,
) : ViewModel() {

    /**
     * 单一状态流，由 UI 层订阅驱动渲染
     */
    internal val authState = MutableStateFlow<LoginUiState>(IdleState)
    /**
     * UI collects this read-only view. Writes go through the internal authState.
     */
    val authStateFlow: StateFlow<LoginUiState> = authState.asStateFlow()

    /** 验证码倒计时剩余秒数，0 表示倒计时结束 */
    internal val countdown = MutableStateFlow(0)
    val countdownFlow: StateFlow<Int> = countdown.asStateFlow()

    /** 内部协程 job 引用，用于倒计时的生命周期管理 */
    internal var timerJob: Job? = null

    /** 加载状态 */
    internal val loading = MutableStateFlow(false)
    val loadingFlow: StateFlow<Boolean> = loading.asStateFlow()

    /** 错误消息（如发送验证码失败） */
    internal val errorMessage = MutableStateFlow<String?>(null)
    val errorMessageFlow: StateFlow<String?> = errorMessage.asStateFlow()

    /**
     * 将错误、成功、需绑定手机号状态重置为空闲态
     */
    fun resetState() {
        val current = authState.value
        // Only finished outcomes go back to IdleState. LoadingState and SendingState are left
        // unchanged, so resetting during a request does not hide it.
        if (current is LoginErrorState || current is LoginSuccessState || current is NeedPhoneBindState) {
            authState.value = IdleState
        }
    }

    /**
     * 是否处于正在执行登录/发码的繁忙状态
     */
    fun isBusy(): Boolean {
        val current = authState.value
        // Busy is judged from authState alone. The separate loading flag is not consulted.
        return current is LoadingState || current is SendingState
    }

    override fun onCleared() {
        // Stops a countdown that may still be running. The call is skipped when no code was ever
        // sent and timerJob is still null.
        timerJob?.cancel()
    }
}
