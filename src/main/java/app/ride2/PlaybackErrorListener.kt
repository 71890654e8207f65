/*
 * Handles playback errors the same way the completion listener handles completion: the player is
 * released, then FeedbackPlayer.finishOnce gets the shared callback and flag.
 */
package app.ride2

import android.media.MediaPlayer
import java.util.concurrent.atomic.AtomicBoolean

internal class PlaybackErrorListener(
    private val onFinished: (() -> Unit)?,
    private val playbackController: FeedbackPlayer,
    private val completionFlag: AtomicBoolean,
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        playbackController.releasePlayer()
        FeedbackPlayer.finishOnce(onFinished, playbackController, completionFlag)
        // Returning true tells MediaPlayer the error was handled, so its OnCompletionListener is
        // not called after it.
        return true
    }
}
