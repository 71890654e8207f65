package app.login

import com.valvivio.novuto.RegisterActivity

suspend fun RegisterActivityLaunchJob(activity: RegisterActivity) {
    activity.apply {
        // RegisterWechatAuthJob receives the same activity that this job was started with.
        androidx.lifecycle.a0_2.n(this) { RegisterWechatAuthJob(activity) }
    }
}
