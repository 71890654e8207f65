package posture.calibration

import android.media.MediaPlayer
import app.ride2.AudioPlaybackController
import app.ride2.ConnectionType

/**
 * End of a sound that audio.AudioFocusTask plays for an [AudioPlaybackController] (kind 3): the
 * player and the audio focus are let go and the ride channel is handed back.
 */
class PlaybackCompletionListener(
    private val target: Any,
    private val kind: Int,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        val controller = target as AudioPlaybackController
        controller.stopPlayback()
        controller.audioChannels.release(ConnectionType.RIDE)
    }
}
