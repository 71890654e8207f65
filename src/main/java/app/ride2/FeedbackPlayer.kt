package app.ride2

import android.content.Context
import android.media.MediaPlayer
import com.valvivio.novuto.R
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 设备断开/重连语音提示。Plays one prompt at a time on the RIDE voice channel; onFinished runs
 * exactly once when the prompt completes or fails, and never when the channel was not granted.
 */
open class FeedbackPlayer(
    private val context: Context,
    private val voiceCoordinator: RideMotionTracker,
) {
    private var mediaPlayer: MediaPlayer? = null

    init {
        // Navigation speech cuts a prompt short and takes the output.
        voiceCoordinator.stopListeners += { synchronized(this) { releasePlayer() } }
    }

    @Synchronized
    fun play(event: RideAnalyticsEvent, onFinished: (() -> Unit)?) {
        if (!voiceCoordinator.requestSource(ConnectionType.RIDE, true)) return
        releasePlayer()
        val resId = when (event) {
            RideAnalyticsEvent.DISCONNECTED -> R.raw.ride_device_disconnected
            RideAnalyticsEvent.RECONNECTED -> R.raw.ride_device_reconnected
            RideAnalyticsEvent.RECONNECT_FAILED -> R.raw.ride_device_reconnect_failed
        }
        val player = MediaPlayer.create(context, resId)
        if (player == null) {
            voiceCoordinator.releaseSource(ConnectionType.RIDE)
            return
        }
        mediaPlayer = player
        val finished = AtomicBoolean(false)
        player.setOnCompletionListener(PlaybackCompletionListener(onFinished, this, finished))
        player.setOnErrorListener(PlaybackErrorListener(onFinished, this, finished))
        player.start()
    }

    @Synchronized
    fun releasePlayer() {
        val player = mediaPlayer ?: return
        mediaPlayer = null
        runCatching { player.release() }
    }

    companion object {
        /** Gives the channel back and runs onFinished, only on the first call for one playback. */
        fun finishOnce(onFinished: (() -> Unit)?, player: FeedbackPlayer, completionFlag: AtomicBoolean) {
            if (!completionFlag.compareAndSet(false, true)) return
            player.voiceCoordinator.releaseSource(ConnectionType.RIDE)
            onFinished?.invoke()
        }
    }
}
