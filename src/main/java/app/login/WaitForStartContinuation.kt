/*
 * Collects viewModel.stateFlow into a kind 0 RegisterStateCollector only while the activity is
 * STARTED, restarting collection on every start.
 */
package app.login

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvivio.novuto.EmailRegisterActivity

suspend fun EmailRegisterActivity.WaitForStartContinuation() {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        viewModel.stateFlow.collect(RegisterStateCollector(this@WaitForStartContinuation, 0))
    }
}
