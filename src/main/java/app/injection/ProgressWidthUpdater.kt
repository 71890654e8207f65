/*
 * Sets the guide's progress bar width to a fraction of a reference view's width; for example, 400
 * px times 0.25 gives 100.
 */
package app.injection

import android.view.View
import com.valvivio.novuto.guide.GuideActivity

public class ProgressWidthUpdater(
    @JvmField public val view: View,
    @JvmField public val activity: GuideActivity,
    @JvmField public val fraction: Float
) : Runnable {

    public override fun run() {
        val width = view.getWidth()
        // A width of 0, as before layout, leaves the bar unchanged.
        if (width > 0) {
            val progressBar = activity.progressBar
            val layoutParams = progressBar.getLayoutParams()
            layoutParams.width = (width * fraction).toInt()
            activity.progressBar.setLayoutParams(layoutParams)
        }
    }
}
