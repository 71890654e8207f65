/*
 * Runs one job chosen by kind: kind 0 reports resourceId to a font callback, and any other kind
 * plays a sound resource. Playback takes three things in order: the RIDE channel, then transient
 * audio focus, then a MediaPlayer. A step that fails gives back whatever was taken before it. The
 * controller's focusRequest and mediaPlayer fields keep what was obtained.
 */
package audio

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.core.content.res.ResourcesCompat
import posture.calibration.PlaybackCompletionListener
import app.ride2.AudioPlaybackController
import app.ride2.ConnectionType
import app.ride2.FocusChangeListener
import app.ride2.NavigationAudioAttributes

/**
 * Either reports a font load failure with the given reason to a [ResourcesCompat.FontCallback]
 * (kind 0) or plays a sound resource through an [AudioPlaybackController] while holding
 * transient audio focus.
 */
class AudioFocusTask(
    val target: Any,
    val resourceId: Int,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            // For kind 0, target must be a FontCallback, or the cast throws ClassCastException.
            0 -> (target as ResourcesCompat.FontCallback).onFontRetrievalFailed(resourceId)
            else -> {
                val controller = target as AudioPlaybackController
                val channel = ConnectionType.RIDE
                // If the channel cannot be acquired, the task does nothing.
                if (controller.audioChannels.tryAcquire(channel, false)) {
                    // Any current playback is stopped before focus is requested for the new sound.
                    controller.stopPlayback()
                    val attributes = NavigationAudioAttributes.attributes
                    // Delayed gain is refused, so the request is either granted at once or fails.
                    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(FocusChangeListener(controller), controller.handler)
                        .build()
                    val audioManager = controller.audioManager
                    val focusResult = audioManager.requestAudioFocus(request)
                    if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        // Focus was not granted, so only the channel is handed back and nothing is
                        // stored on the controller.
                        controller.audioChannels.release(channel)
                    } else {
                        controller.focusRequest = request
                        val sessionId = audioManager.generateAudioSessionId()
                        // MediaPlayer.create returns null when the player cannot be prepared.
                        val player = MediaPlayer.create(controller.context, resourceId, attributes, sessionId)
                        if (player != null) {
                            player.setOnCompletionListener(PlaybackCompletionListener(controller, 3))
                            player.setOnErrorListener(PlaybackErrorListener(controller, 0))
                            player.start()
                        } else {
                            // Playback could not start: give the channel and the focus back.
                            controller.audioChannels.release(channel)
                            controller.abandonFocus()
                        }
                        // Assigned even when null, so a failed start leaves no earlier player
                        // referenced.
                        controller.mediaPlayer = player
                    }
                }
            }
        }
    }
}
