/*
 * Combines the view model's loadingFlow and countdownFlow through
 * EmailLoginCombineCoroutineTransform and passes each result to a kind-1 EmailLoginStateCollector,
 * which expects a (Boolean, Number) pair; the scope argument is unused.
 */
package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.EmailLoginActivity
import kotlinx.coroutines.flow.combine

class EmailLoginCombineCoroutine(
    private val activity: EmailLoginActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = invoke()

    suspend operator fun invoke() {
        combine(
            activity.viewModel.loadingFlow,
            activity.viewModel.countdownFlow,
            EmailLoginCombineCoroutineTransform()
        ).collect(EmailLoginStateCollector(activity, 1))
    }
}
