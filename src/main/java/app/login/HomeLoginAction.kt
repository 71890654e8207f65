package app.login

import android.content.Intent
import android.widget.Button
import com.valvivio.novuto.HomeActivity
import com.valvivio.novuto.MobileLoginActivity

/**
 * The login button of the home screen's signed-out view (ClickHandler 3): opens phone login.
 * ClickHandler disables the button before launching this; it is enabled again here, so the user
 * can tap it again after coming back.
 */
suspend fun homeLoginLambda(activity: HomeActivity, button: Button) {
    activity.startActivity(Intent(activity, MobileLoginActivity::class.java))
    button.isEnabled = true
}
