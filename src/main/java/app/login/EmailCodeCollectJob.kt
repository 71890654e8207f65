package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.EmailRegisterCodeActivity

/**
 * Suspends for as long as the state flow keeps emitting. Kind 0 handles EmailRegisterState values.
 */
class EmailCodeCollectJob(private val activity: EmailRegisterCodeActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.viewModel.stateFlow.collect(
            EmailVerifyStateCollector(activity, 0),
        )
    }
}
