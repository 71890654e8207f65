/*
 * Collects the view model's authStateFlow into a kind-0 EmailLoginStateCollector; the invoke that
 * takes a scope ignores it and suspends in the same collection.
 */
package app.login

import kotlinx.coroutines.CoroutineScope
import com.valvivio.novuto.EmailLoginActivity

class EmailLoginCollectCoroutine(
    private val activity: EmailLoginActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = invoke()

    suspend operator fun invoke() {
        activity.viewModel.authStateFlow.collect(
            EmailLoginStateCollector(activity, 0)
        )
    }
}
