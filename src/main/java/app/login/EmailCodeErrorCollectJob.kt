package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.EmailRegisterCodeActivity

class EmailCodeErrorCollectJob(private val activity: EmailRegisterCodeActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Kind 2 falls into the else branch, which treats each value as a nullable message.
        activity.viewModel.errorFlow.collect(
            EmailVerifyStateCollector(activity, 2),
        )
    }
}
