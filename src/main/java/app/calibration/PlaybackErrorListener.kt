/*
 * Routes a MediaPlayer error into the same onVoiceCompleted handling as normal completion, so
 * onDone still runs.
 */
package app.calibration

import android.media.MediaPlayer
import com.valvivio.novuto.ble.CalibratingActivity
import kotlin.jvm.internal.Ref

internal class PlaybackErrorListener(
    private val flag: Ref.BooleanRef,
    private val activity: CalibratingActivity,
    private val player: MediaPlayer,
    private val onDone: () -> Unit,
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Returning true marks the error handled, so MediaPlayer does not also call its completion
        // listener.
        CalibratingActivity.onVoiceCompleted(flag, activity, player, onDone); return true
    }
}
