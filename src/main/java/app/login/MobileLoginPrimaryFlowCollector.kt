/*
 * Passes every auth state from the mobile login view model to a MobileLoginStateCollector built
 * with index 0.
 */
package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.MobileLoginActivity

class MobileLoginPrimaryFlowCollector(
    private val activity: MobileLoginActivity
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets an instance stand in for a suspend block; the scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = start()

    suspend fun start() {
        activity.viewModel.authStateFlow.collect(MobileLoginStateCollector(activity, 0))
    }
}
