/*
 * Closes the riding-data dashboard after a saved ride. If the dashboard's reflected foreground
 * flag is true, it sends the dashboard a single-top CLOSE intent, so the running instance receives
 * it instead of a new one starting.
 */
package app.ride6

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.valvivio.novuto.dashboard.RidingDataV2Activity

class CloseRidingDataCoroutine(
    private val context: Context,
    private val state: MutableState<FreeRideUiState>
) {
    fun run() {
        // An unsaved ride leaves the dashboard open.
        if (!state.value.saved) return
        val ctx = context
        // Static flag read reflectively; any failure counts as false
        val isVisible = try {
            RidingDataV2Activity::class.java.getField("isInForeground").getBoolean(null)
        } catch (_: Throwable) {
            false
        }
        if (isVisible) {
            ctx.startActivity(
                Intent()
                    .setClassName(ctx, "com.valvivio.novuto.dashboard.RidingDataV2Activity")
                    .setAction("com.valvivio.novuto.dashboard.CLOSE")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
    }
}
