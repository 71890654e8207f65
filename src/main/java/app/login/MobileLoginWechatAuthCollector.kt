/*
 * Suspends while WeChat auth manager states flow into a MobileLoginStateCollector built with index
 * 3.
 */
package app.login

import com.valvivio.novuto.MobileLoginActivity

class MobileLoginWechatAuthCollector(
    private val activity: MobileLoginActivity
) {
    suspend fun start() {
        activity.wechatAuthManager.stateObservable.collect(MobileLoginStateCollector(activity, 3))
    }
}
