package app.login

import androidx.lifecycle.whenStarted
import com.valvivio.novuto.EmailRegisterActivity

suspend fun EmailRegisterActivity.WaitForStartContinuation() {
    // Collection runs only while the activity is started. Kind 0 selects the login-state handling.
    whenStarted {
        viewModel.stateObservable.collect(RegisterStateCollector(this@WaitForStartContinuation, 0))
    }
}
