/*
 * Requests an email code and starts a fresh 60-second countdown on success. On failure, it records
 * the message in errorMessage.
 */
package auth.login

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import result.AppResultFailure
import result.AppResultSuccess

/**
 * 发送邮箱验证码协程
 *
 * 调用发邮箱验证码接口，成功后启动 60 秒倒计时
 * 成功：启动倒计时；失败：记录错误信息
 */
internal suspend fun EmailLoginViewModel.sendEmailCodeCoroutine(email: String) {
    when (val result = authRepository.sendEmailCode(email, null, null)) {
        is AppResultSuccess -> {
            // Cancels the previous timer first, so only one countdown writes to countdown at a
            // time.
            timerJob?.cancel()
            timerJob = viewModelScope.launch { emailCountdownCoroutine() }
        }

        is AppResultFailure -> errorMessage.value = result.error.message
    }
    // Runs after either branch, so loading ends false on both success and failure. The countdown
    // job runs separately and does not delay this.
    loading.value = false
}
