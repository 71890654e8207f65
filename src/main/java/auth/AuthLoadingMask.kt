package auth

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Full-screen mask shown over a login screen while a login request runs. The mask view comes from
 * the screen's layout (auth_top_overlay); while it shows it swallows every touch, so nothing under
 * it can be tapped a second time.
 */
class AuthLoadingMask(private val mask: View) {
    private var activity: Activity? = null

    /** Hides the mask and makes it consume touches. Call once after setContentView. */
    fun attach(activity: Activity) {
        this.activity = activity
        mask.isClickable = true
        mask.isFocusable = true
        mask.visibility = View.GONE
    }

    fun show(visible: Boolean) {
        if (visible && mask.visibility != View.VISIBLE) {
            // The keyboard would otherwise stay over the mask.
            activity?.currentFocus?.let { focused ->
                val imm = focused.context.getSystemService(InputMethodManager::class.java)
                imm?.hideSoftInputFromWindow(focused.windowToken, 0)
            }
            mask.bringToFront()
        }
        mask.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
