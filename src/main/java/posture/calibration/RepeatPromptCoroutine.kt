/*
 * Loops the timeout repeat prompt in the AudioPlayer's scope. Each round suspends until the clip
 * ends, cannot be created, or the audio source is refused, then pauses. Cancelling playbackJob, as
 * reset does, stops the player and releases the CALIBRATION source through the cancellation
 * handler.
 */
package posture.calibration

import android.media.MediaPlayer
import app.ride2.ConnectionType
import com.valvivio.novuto.R
import app.ride2.NavigationAudioAttributes
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

// Plays the repeat prompt, waits three seconds, and starts over until cancelled.
internal suspend fun repeatPromptCoroutine(audioPlayer: AudioPlayer): Unit {
    while (true) {
        suspendCancellableCoroutine { continuation ->
            val coordinator = audioPlayer.voiceCoordinator
            // When the source is refused, the round ends at once, so the loop retries every three
            // seconds without sound.
            if (!coordinator.requestSource(ConnectionType.CALIBRATION, false)) {
                if (continuation.isActive) {
                    continuation.resume(Unit)
                }
                return@suspendCancellableCoroutine
            }

            // Drops any player still held, so only one clip plays at a time.
            audioPlayer.stopPlayback()
            val player = MediaPlayer.create(
                audioPlayer.context,
                R.raw.posture_calibration_timeout_repeat_prompt,
                NavigationAudioAttributes.audioAttributes,
                0
            )
            if (player == null) {
                coordinator.releaseSource(ConnectionType.CALIBRATION)
                if (continuation.isActive) {
                    continuation.resume(Unit)
                }
                return@suspendCancellableCoroutine
            }
            audioPlayer.mediaPlayer = player
            player.setOnCompletionListener {
                coordinator.releaseSource(ConnectionType.CALIBRATION)
                audioPlayer.mediaPlayer = null
                it.release()
                // The isActive check keeps a completion that arrives after cancellation from
                // resuming the continuation.
                if (continuation.isActive) {
                    continuation.resume(Unit)
                }
            }
            // Runs only while a clip is pending; the early returns above have already resumed the
            // continuation, so they need no handler.
            continuation.invokeOnCancellation {
                audioPlayer.stopPlayback()
                coordinator.releaseSource(ConnectionType.CALIBRATION)
            }
            player.start()
        }
        delay(3_000L)
    }
}
