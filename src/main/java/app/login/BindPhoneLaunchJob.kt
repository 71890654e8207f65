/*
 * Runs the BindPhoneSetup block each time the activity reaches STARTED, cancels it when the
 * activity drops below STARTED, and suspends until the lifecycle is destroyed.
 */
package app.login

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import android.widget.Button
import android.widget.TextView
import com.valvivio.novuto.BindPhoneActivity

suspend fun BindPhoneLaunchJob(activity: BindPhoneActivity, button: Button, view: TextView) {
    activity.apply {
        repeatOnLifecycle(Lifecycle.State.STARTED, BindPhoneSetup(activity, button, view, null) as suspend CoroutineScope.() -> Unit)
    }
}
