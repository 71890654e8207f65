package app.ride2

import android.media.AudioManager

/** A ride sound gives way at once when another app takes the audio focus, and hands the ride channel back. */
class FocusChangeListener(private val controller: AudioPlaybackController) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange < 0) {
            controller.stopPlayback()
            controller.audioChannels.release(ConnectionType.RIDE)
        }
    }
}
