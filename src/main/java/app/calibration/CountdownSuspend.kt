/*
 * Counts down once per second for one scan session; when the deadline passes with no device found,
 * it stops scanning, blanks the animation, shows a timeout status and offers a retry dialog.
 */
package app.calibration

import android.view.View
import app.dialog.DialogFactory
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.ScanBleActivity
import kotlinx.coroutines.delay

/** 扫描倒计时：超时且仍未发现设备时停止扫描并弹出未找到提示。 */
class CountdownSuspend(
    private val repeatCount: Int,
    private val activity: ScanBleActivity,
) {
    suspend fun run() {
        // The loop ends silently once a newer session starts, any device is found, or the activity
        // is finishing.
        while (repeatCount == activity.scanSession &&
            activity.devicesByAddress.isEmpty() &&
            !activity.isFinishing
        ) {
            // Rounds the remaining milliseconds up: 1500 ms left gives 2, 1 ms gives 1, and a
            // reached or past deadline gives 0 or less.
            val remainSeconds = ((activity.scanDeadline - System.currentTimeMillis() + 999) / 1000).toInt()
            if (remainSeconds <= 0) {
                activity.scanActive = true
                activity.scanJob?.cancel()
                activity.scanDeadline = 0L
                if (activity.animationLoader.isLoaded) {
                    activity.animationLoader.isLoaded = false
                    activity.scanAnimationWebView.loadUrl("about:blank")
                }
                activity.tvStatus.text = activity.getString(R.string.scan_status_timeout)
                activity.tvHint.visibility = View.GONE
                if (!activity.isFinishing) {
                    DialogFactory.showDialog(
                        activity,
                        R.string.scan_not_found_title,
                        R.string.scan_not_found_message,
                        R.string.scan_retry,
                        false,
                        ScanBleCallback(activity, 1),
                        ScanBleCallback(activity, 2)
                    )
                }
                break
            }
            delay(1000)
        }
    }
}
