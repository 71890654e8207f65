/*
 * Feeds each animator frame's float value into one of three custom views, chosen by viewType, then
 * invalidates that view so it redraws with the new value.
 */
package app.calibration

import android.animation.ValueAnimator
import android.view.View
import com.valvivio.novuto.ble.CalibrationGridView
import com.valvivio.novuto.ble.CountdownWheelView
import com.valvivio.novuto.ble.QrScanOverlayView

class AnimationUpdateListener(
    private val targetView: View,
    private val viewType: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // viewType 0 casts to CalibrationGridView, 1 to CountdownWheelView, and any other value to
        // QrScanOverlayView; a mismatched view or a non-Float value throws ClassCastException.
        when (viewType) {
            0 -> {
                (targetView as CalibrationGridView).pulsePhase =
                    animation.animatedValue as Float
                targetView.invalidate()
            }
            1 -> {
                (targetView as CountdownWheelView).angle =
                    animation.animatedValue as Float
                targetView.invalidate()
            }
            else -> {
                (targetView as QrScanOverlayView).scanProgress =
                    animation.animatedValue as Float
                targetView.invalidate()
            }
        }
    }
}
