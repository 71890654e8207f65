package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.RegisterActivity

class RegisterActivityFlowJob(private val activity: RegisterActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.apply {
            // Mode 2 selects the collector's branch, and collect suspends until errorMessageFlow
            // completes.
            registerViewModel.errorMessageFlow.collect(RegisterStateCollector2(this, 2))
        }
    }
}
