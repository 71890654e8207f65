package app.login

import com.valvivio.novuto.EmailRegisterCodeActivity

suspend fun EmailRegisterCodeStateJob(activity: EmailRegisterCodeActivity) {
    activity.apply {
        // EmailRegisterCodeSetup receives the same activity that this job was started with.
        androidx.lifecycle.a0_2.n(this) { EmailRegisterCodeSetup(activity) }
    }
}
