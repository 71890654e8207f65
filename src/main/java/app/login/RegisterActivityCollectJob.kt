package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.RegisterActivity

class RegisterActivityCollectJob(private val activity: RegisterActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.apply {
            // Mode 0 selects the shared collector's branch, and collect suspends until uiStateFlow
            // completes.
            registerViewModel.uiStateFlow.collect(RegisterStateCollector2(this, 0))
        }
    }
}
