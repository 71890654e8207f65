/*
 * Feeds each stateFlow value to EmailVerifyStateCollector kind 0.
 */
package app.login

import com.valvivio.novuto.EmailRegisterCodeActivity

suspend fun EmailCodeCollectJob(activity: EmailRegisterCodeActivity) {
    activity.viewModel.stateFlow.collect(
        EmailVerifyStateCollector(activity, 0),
    )
}
