/*
 * Waits one second and then, unless the activity is finishing, hides the mini gyro layout and
 * posts a GyroCardAnimator to run on the card view.
 */
package app.calibration

import com.valvivio.novuto.ble.CalibratingActivity

suspend fun CalibratingActivity.GyroViewHideCoroutine() {
    kotlinx.coroutines.delay(1000)
    if (!isFinishing) {
        layoutGyroMini.visibility = android.view.View.INVISIBLE
        layoutGyroCard.post(GyroCardAnimator(this, 1))
    }
}
