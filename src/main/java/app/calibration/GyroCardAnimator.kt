/*
 * Animates the gyro card collapsing into its mini view as a Runnable: any mode other than 0 slides
 * and shrinks a visible card toward the mini view's centre while fading it over 420 ms, then runs
 * mode 0 as the end action, which resets transforms, hides the card and pops the mini view in over
 * 180 ms.
 */
package app.calibration

import android.view.View
import com.valvivio.novuto.ble.CalibratingActivity

internal class GyroCardAnimator(private val activity: CalibratingActivity, private val mode: Int) : Runnable {
    override fun run() {
        when {
            mode == 0 -> {
                if (!activity.isFinishing) {
                    activity.resetGyroTransforms()
                    activity.layoutGyroCard.visibility = View.GONE
                    val v = activity.layoutGyroMini
                    v.alpha = 0f; v.scaleX = 0.6f; v.scaleY = 0.6f
                    v.visibility = View.VISIBLE
                    v.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start()
                    activity.gyroMiniShown = true
                }
            }
            else -> {
                if (!activity.isFinishing) {
                    val v = activity.layoutGyroCard
                    // A card that is already hidden is left alone, so no second collapse starts.
                    if (v.visibility == View.VISIBLE) {
                        val startCx = v.left + v.width / 2f; val startCy = v.top + v.height / 2f
                        val target = activity.layoutGyroMini
                        val endCx = target.left + target.width / 2f; val endCy = target.top + target.height / 2f
                        // The end scale is the mini width over the card width, with a zero card
                        // width treated as 1 and the result clamped to 0.08–0.25; a 100 px mini
                        // over an 800 px card gives 0.125.
                        val endScale = (target.width.toFloat() / (if (v.width >= 1) v.width else 1)).coerceIn(0.08f, 0.25f)
                        v.pivotX = v.width / 2f; v.pivotY = v.height / 2f
                        v.animate()
                            .translationX(endCx - startCx).translationY(endCy - startCy)
                            .scaleX(endScale).scaleY(endScale).alpha(0f)
                            .setDuration(420).withEndAction(GyroCardAnimator(activity, 0)).start()
                    }
                }
            }
        }
    }
}
