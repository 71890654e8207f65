/*
 * Passes every error message from the mobile login view model to a MobileLoginStateCollector built
 * with index 2.
 */
package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.MobileLoginActivity

class MobileLoginSecondaryFlowCollector(
    private val activity: MobileLoginActivity
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets an instance stand in for a suspend block; the scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = start()

    suspend fun start() {
        activity.viewModel.errorMessageFlow.collect(MobileLoginStateCollector(activity, 2))
    }
}
