/*
 * Feeds each errorFlow value to EmailVerifyStateCollector kind 2, which toasts non-null messages.
 */
package app.login

import com.valvivio.novuto.EmailRegisterCodeActivity

suspend fun EmailCodeErrorCollectJob(activity: EmailRegisterCodeActivity) {
    activity.viewModel.errorFlow.collect(
        EmailVerifyStateCollector(activity, 2),
    )
}
