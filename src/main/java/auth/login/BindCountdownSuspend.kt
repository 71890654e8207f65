/*
 * Counts down from 60 to 1 into countdownState, one step per second, then publishes 0 to end it.
 */
package auth.login

import kotlinx.coroutines.delay

class BindCountdownSuspend(
    private val viewModel: BindPhoneViewModel
) {

    suspend operator fun invoke() {

        var seconds = 60

        while (seconds > 0) {

            viewModel.countdownState.value = seconds
            delay(1000)
            seconds--
        }

        viewModel.countdownState.value = 0
    }
}
