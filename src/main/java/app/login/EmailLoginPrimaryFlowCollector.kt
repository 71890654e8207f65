/*
 * Passes every error message from the email login view model to an EmailLoginStateCollector built
 * with index 2.
 */
package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.EmailLoginActivity

class EmailLoginPrimaryFlowCollector(
    private val activity: EmailLoginActivity
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets an instance stand in for a suspend block; the scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = start()

    suspend fun start() {
        activity.viewModel.errorMessageFlow.collect(EmailLoginStateCollector(activity, 2))
    }
}
