package app.calibration

import android.view.View

/**
 * Lays the step cards on a shallow arc: each card is lowered by [arcHeight] times the square of
 * its centre's distance from the container's centre, as a share of half the container's width.
 */
class TabStateReader(
    private val installStep: View,
    private val operateStep: View,
    private val arcHeight: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        val half = (right - left) / 2f
        if (half <= 0f) return
        for (step in arrayOf(installStep, operateStep)) {
            val offset = ((step.left + step.width / 2f) - half) / half
            step.translationY = arcHeight * offset * offset
        }
    }
}
