package app.ride2

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import audio.AudioFocusTask

class AudioPlaybackController(
    val context: Context,
    private val coordinator: RideMotionTracker,
) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val mainHandler = Handler(Looper.getMainLooper())
    var mediaPlayer: MediaPlayer? = null
    var focusRequest: AudioFocusRequest? = null

    /** Sounds are played on this handler's thread, never on the caller's. */
    val handler: Handler get() = mainHandler

    /** The voice channels this controller plays on. */
    val audioChannels: RideMotionTracker get() = coordinator

    init {
        coordinator.stopListeners += ::stopImmediately
    }

    /**
     * Plays the sound resource [resId] on the RIDE channel while holding transient audio focus
     * (audio.AudioFocusTask's playback kind). Call on [handler]'s thread.
     */
    fun playNow(resId: Int) = AudioFocusTask(this, resId, 1).run()

    fun stopPlayback() = stopImmediately()

    internal fun stopImmediately() {
        // stop() throws IllegalStateException in some player states; it is caught so release() and
        // abandoning focus still run.
        runCatching { mediaPlayer?.stop() }
        mediaPlayer?.release()
        mediaPlayer = null
        abandonFocus()
    }

    fun abandonFocus() {
        val request = focusRequest ?: return
        // Cleared first, so a repeated stop returns early instead of abandoning the same request
        // twice.
        focusRequest = null
        // Focus is always abandoned on the main looper; calls from other threads are posted there.
        if (Looper.myLooper() == mainHandler.looper) {
            audioManager.abandonAudioFocusRequest(request)
        } else {
            mainHandler.post { audioManager.abandonAudioFocusRequest(request) }
        }
    }
}
