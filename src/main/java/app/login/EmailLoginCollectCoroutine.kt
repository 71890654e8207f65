package app.login

import com.valvivio.novuto.EmailLoginActivity

class EmailLoginCollectCoroutine(
    private val activity: EmailLoginActivity
) {

    suspend operator fun invoke() {
        // Each auth state goes to the collector's kind 0 branch.
        activity.viewModel.authStateFlow.collect(
            EmailLoginStateCollector(activity, 0)
        )
    }
}
