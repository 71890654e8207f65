/*
 * Pairs the latest loading flag with the latest countdown seconds and forwards each pair to
 * RegisterStateCollector2 in mode 1.
 */
package app.login

import com.valvivio.novuto.RegisterActivity
import kotlinx.coroutines.flow.combine

suspend fun RegisterActivityCombineJob(activity: RegisterActivity) {
    activity.apply {
        combine(
            registerViewModel.loadingFlow,
            registerViewModel.countdownSecondsFlow,
        ) { loading, seconds -> loading to seconds }
            .collect(RegisterStateCollector2(this, 1))
    }
}
