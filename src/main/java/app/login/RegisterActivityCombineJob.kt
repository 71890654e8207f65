package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.RegisterActivity
import kotlinx.coroutines.flow.combine

class RegisterActivityCombineJob(private val activity: RegisterActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.apply {
            // combine emits only after both flows have emitted, then again whenever either one
            // changes.
            combine(
                registerViewModel.loadingFlow,
                registerViewModel.countdownSecondsFlow,
            ) { loading, seconds -> loading to seconds }
                .collect(RegisterStateCollector2(this, 1))
        }
    }
}
