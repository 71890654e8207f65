package audio

import android.media.MediaPlayer
import app.ride2.AudioPlaybackController
import app.ride2.ConnectionType

/**
 * Error exit of a sound that [AudioFocusTask] plays for an [AudioPlaybackController] (kind 0): the
 * same cleanup as its completion. Returning true marks the error handled, so MediaPlayer does not
 * also call the completion listener.
 */
class PlaybackErrorListener(
    private val target: Any,
    private val kind: Int,
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        val controller = target as AudioPlaybackController
        controller.stopPlayback()
        controller.audioChannels.release(ConnectionType.RIDE)
        return true
    }
}
