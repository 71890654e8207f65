package app.injection

import android.app.Activity
import android.content.Intent
import com.valvivio.novuto.MainActivity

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

    /** The consent page's name for [navigate]. */
    fun route(activity: Activity, destination: Int) = navigate(activity, destination)

    const val DESTINATION_MAIN = 1
}
