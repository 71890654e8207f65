/*
 * Pairs the latest loading and code values, emitting whenever either changes once both have a
 * value, for EmailVerifyStateCollector kind 1's resend countdown.
 */
package app.login

import com.valvivio.novuto.EmailRegisterCodeActivity
import kotlinx.coroutines.flow.combine

suspend fun EmailCodeCombineJob(activity: EmailRegisterCodeActivity) {
    combine(
        activity.viewModel.loadingFlow,
        activity.viewModel.codeFlow,
    ) { first, second -> first to second }
        .collect(EmailVerifyStateCollector(activity, 1))
}
