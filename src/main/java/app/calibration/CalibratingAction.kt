/*
 * Bundles several CalibratingActivity actions behind one callable chosen by actionType: a toast,
 * closing, rerunning calibration, releasing audio and maybe leaving, reading the vehicle type, or
 * finishing with RESULT_OK.
 */
package app.calibration

import android.app.Activity
import android.widget.Toast
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.CalibratingActivity

class CalibratingAction(
    private val activity: CalibratingActivity,

    private val actionType: Int

) : () -> Any {
    override fun invoke(): Any {
        val act = activity
        val actionType = actionType
        // 根据动作类型执行不同的逻辑
        return when (actionType) {
            0 -> {
                Toast.makeText(act, R.string.calibration_voice_prompt_unavailable, Toast.LENGTH_SHORT).show()
            }

            1 -> {
                act.finish()
            }

            2 -> {
                act.autoConfirmController.clearAll()
                act.runCalibration { act.finish() }
                Unit
            }

            3 -> {
                // Evaluated before releaseMediaPlayer() so the player check sees the state from
                // before release; leaving needs a player, a TIMED_OUT auto-confirm state and an
                // activity not yet finishing.
                val shouldFinish = act.mediaPlayer != null && act.autoConfirmController.state.value == CalibrationState.TIMED_OUT && !act.isFinishing
                act.releaseMediaPlayer()
                if (shouldFinish) act.returnToInstallationStartPage()
                Unit
            }

            // Clamps the extra to 0..1, so a missing extra gives 0 and a value of 5 gives 1.
            4 -> act.intent.getIntExtra("calibration_vehicle_type", 0).coerceIn(0, 1)
            else -> {
                act.setResult(Activity.RESULT_OK)
                act.finish()
            }
        }
    }
}
