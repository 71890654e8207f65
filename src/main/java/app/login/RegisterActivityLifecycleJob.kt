package app.login

import com.valvivio.novuto.RegisterActivity

suspend fun RegisterActivityLifecycleJob(activity: RegisterActivity) {
    activity.apply {
        // RegisterSetup receives the same activity that this job was started with.
        androidx.lifecycle.a0_2.n(this) { RegisterSetup(activity) }
    }
}
