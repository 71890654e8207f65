/*
 * Forwards each auth manager state emission to RegisterStateCollector2 in mode 3.
 */
package app.login

import com.valvivio.novuto.RegisterActivity

suspend fun RegisterWechatAuthJob(activity: RegisterActivity) {
    activity.apply {
        wechatAuthManager.stateObservable.collect(RegisterStateCollector2(this, 3))
    }
}
