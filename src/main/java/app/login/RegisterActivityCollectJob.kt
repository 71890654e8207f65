/*
 * Forwards each UI state emission to RegisterStateCollector2 in mode 0.
 */
package app.login

import com.valvivio.novuto.RegisterActivity

suspend fun RegisterActivityCollectJob(activity: RegisterActivity) {
    activity.apply {
        registerViewModel.uiStateFlow.collect(RegisterStateCollector2(this, 0))
    }
}
