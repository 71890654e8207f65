/*
 * Suspends while WeChat auth manager states flow into an EmailLoginStateCollector built with index
 * 3.
 */
package app.login

import com.valvivio.novuto.EmailLoginActivity

class EmailLoginWechatAuthFlowCollector(
    private val activity: EmailLoginActivity
) {
    suspend fun start() {
        activity.wechatAuthManager.stateObservable.collect(EmailLoginStateCollector(activity, 3))
    }
}
