/*
 * Forwards each error message emission to RegisterStateCollector2 in mode 2.
 */
package app.login

import com.valvivio.novuto.RegisterActivity

suspend fun RegisterActivityFlowJob(activity: RegisterActivity) {
    activity.apply {
        registerViewModel.errorMessageFlow.collect(RegisterStateCollector2(this, 2))
    }
}
