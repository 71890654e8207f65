package auth

import android.widget.TextView
import com.valvivio.novuto.R

/**
 * Shows the state of a "get code" button: disabled while the code is being sent or the resend
 * countdown runs, enabled again once the countdown is over.
 */
fun TextView.showCodeCountdown(sending: Boolean, seconds: Int) {
    when {
        sending -> {
            isEnabled = false
            text = context.getString(R.string.auth_code_sending)
        }
        seconds > 0 -> {
            isEnabled = false
            text = context.getString(R.string.auth_code_resend_in, seconds)
        }
        else -> {
            isEnabled = true
            text = context.getString(R.string.auth_get_code)
        }
    }
}
