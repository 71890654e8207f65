/*
 * Collects the WeChat auth manager's events into a kind 1 RegisterStateCollector only while the
 * activity is STARTED, restarting collection on every start.
 */
package app.login

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.valvivio.novuto.EmailRegisterActivity

suspend fun EmailRegisterActivity.WechatAuthLaunchContinuation() {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        wechatAuthManager.stateObservable.collect(RegisterStateCollector(this@WechatAuthLaunchContinuation, 1))
    }
}
