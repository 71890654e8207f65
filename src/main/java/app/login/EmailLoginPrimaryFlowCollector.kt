package app.login

import com.valvivio.novuto.EmailLoginActivity

class EmailLoginPrimaryFlowCollector(
    private val activity: EmailLoginActivity
) {
    suspend fun start() {
        // Index 2 marks error-message emissions. Suspends until the flow completes or this
        // coroutine is cancelled.
        activity.viewModel.errorMessageFlow.collect(EmailLoginStateCollector(activity, 2))
    }
}
