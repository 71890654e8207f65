package app.ride2

import android.media.AudioManager

/** A ride sound gives way at once when another app takes the audio focus. */
class FocusChangeListener(private val controller: AudioPlaybackController) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange < 0) controller.stopPlayback()
    }
}
