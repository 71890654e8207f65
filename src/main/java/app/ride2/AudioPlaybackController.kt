package app.ride2

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

class AudioPlaybackController(
    private val context: Context,
    private val coordinator: RideMotionTracker,
) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    init {
        coordinator.listeners += ::stopImmediately
    }

    private fun stopImmediately() {
        // stop() throws IllegalStateException in some player states; it is caught so release() and
        // abandoning focus still run.
        runCatching { mediaPlayer?.stop() }
        mediaPlayer?.release()
        mediaPlayer = null
        abandonAudioFocus()
    }

    private fun abandonAudioFocus() {
        val request = audioFocusRequest ?: return
        // Cleared first, so a repeated stop returns early instead of abandoning the same request
        // twice.
        audioFocusRequest = null
        // Focus is always abandoned on the main looper; calls from other threads are posted there.
        if (Looper.myLooper() == mainHandler.looper) {
            audioManager.abandonAudioFocusRequest(request)
        } else {
            mainHandler.post { audioManager.abandonAudioFocusRequest(request) }
        }
    }
}
