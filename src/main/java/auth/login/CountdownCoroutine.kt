/*
 * Publishes 60, 59 … 1 to countdown, one value per second, then 0 once the loop ends.
 */
package auth.login

import kotlinx.coroutines.delay

/**
 * 倒计时协程
 *
 * 每隔 1 秒减 1，直到归零
 */
internal suspend fun LoginViewModel2.countdownCoroutine() {
    var sec = 60
    while (sec > 0) {
        countdown.value = sec
        delay(1000L)
        sec--
    }
    countdown.value = 0
}
