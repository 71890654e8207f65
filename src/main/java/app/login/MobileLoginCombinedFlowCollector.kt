/*
 * Pairs the latest loading and countdown values from the mobile login view model and hands each
 * pair to a MobileLoginStateCollector built with index 1.
 */
package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.MobileLoginActivity
import kotlinx.coroutines.flow.combine

class MobileLoginCombinedFlowCollector(
    private val activity: MobileLoginActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = start()

    suspend fun start() {
        // combine emits nothing until both flows have emitted once, then emits again whenever
        // either one changes.
        combine(activity.viewModel.loadingFlow, activity.viewModel.countdownFlow) { loading, countdown -> Pair(loading, countdown) }.collect(MobileLoginStateCollector(activity, 1))
    }
}
