package app.injection

import android.app.Activity
import android.content.Intent
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.guide.GuideActivity

/**
 * Where the guide goes once it is done, by the "novuto.guide.completion_destination" extra its
 * starter set: 1 (the login flow's value, also the default) opens the main screen as the new task
 * root, dropping the guide screens below it; any other value opens nothing, so finishing the guide
 * returns to the screen that started it.
 */
object GuideRouter {

    fun navigate(activity: Activity, destination: Int) {
        if (destination == DESTINATION_MAIN) {
            activity.startActivity(
                Intent(activity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
    }

    /**
     * The consent page's way on (the guide's last page): the answers go to MinorProtectionActivity
     * as Next on the last page sends them, which passes [destination] on from the guide's intent.
     */
    fun route(activity: GuideActivity, destination: Int) {
        GuideNavigationListener(activity, 0).onClick(null)
    }

    const val DESTINATION_MAIN = 1
}
