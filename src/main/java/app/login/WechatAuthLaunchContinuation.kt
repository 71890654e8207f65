package app.login

import androidx.lifecycle.whenStarted
import com.valvivio.novuto.EmailRegisterActivity

suspend fun EmailRegisterActivity.WechatAuthLaunchContinuation() {
    // Collection runs only while started. Kind 1 routes emissions to WeChat event handling.
    whenStarted {
        wechatAuthManager.stateObservable.collect(RegisterStateCollector(this@WechatAuthLaunchContinuation, 1))
    }
}
