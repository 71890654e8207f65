/*
 * Forwards MediaPlayer completion to CalibratingActivity.onVoiceCompleted with the shared flag,
 * activity, player and onDone, the same call the error listener makes.
 */
package app.calibration

import android.media.MediaPlayer
import com.valvivio.novuto.ble.CalibratingActivity
import kotlin.jvm.internal.Ref

internal class PlaybackCompletionListener(
    private val flag: Ref.BooleanRef,
    private val activity: CalibratingActivity,
    private val player: MediaPlayer,
    private val onDone: () -> Unit,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        CalibratingActivity.onVoiceCompleted(flag, activity, player, onDone)
    }
}
