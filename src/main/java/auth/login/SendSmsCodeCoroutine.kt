/*
 * Requests an SMS code for the phone number. On success it restarts the 60-second countdown; on
 * failure it stores the error message.
 */
package auth.login

import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import result.AppResultFailure
import result.AppResultSuccess

/**
 * 发送短信验证码协程
 *
 * 调用发短信接口，成功后启动 60 秒倒计时
 * 成功：启动倒计时；失败：记录错误信息
 */
internal suspend fun LoginViewModel2.sendSmsCodeCoroutine(phone: String) {
    when (val result = authRepository.sendSmsCode(phone)) {
        is AppResultSuccess -> {
            // Cancels the previous timer first, so repeated sends restart the count at 60 instead
            // of running two timers.
            timerJob?.cancel()
            timerJob = viewModelScope.launch { countdownCoroutine() }
        }

        is AppResultFailure -> errorMessage.value = result.error.message
    }
    // Reached after both branches, so loading always returns to false once the request finishes.
    loading.value = false
}
