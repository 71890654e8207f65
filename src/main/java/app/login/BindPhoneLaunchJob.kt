package app.login

import android.widget.Button
import android.widget.TextView
import com.valvivio.novuto.BindPhoneActivity

suspend fun BindPhoneLaunchJob(activity: BindPhoneActivity, button: Button, view: TextView) {
    activity.apply {
        // The button and view are passed to BindPhoneSetup unchanged, along with the activity.
        androidx.lifecycle.a0_2.n(this) { BindPhoneSetup(activity, button, view) }
    }
}
