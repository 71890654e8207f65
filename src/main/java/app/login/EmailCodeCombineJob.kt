package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.EmailRegisterCodeActivity
import kotlinx.coroutines.flow.combine

class EmailCodeCombineJob(private val activity: EmailRegisterCodeActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // combine emits only after both flows have produced a value, then again whenever either one
        // changes.
        combine(
            activity.viewModel.loadingFlow,
            activity.viewModel.codeFlow,
        ) { first, second -> first to second }
            .collect(EmailVerifyStateCollector(activity, 1))
    }
}
