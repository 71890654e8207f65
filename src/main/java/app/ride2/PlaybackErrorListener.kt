package app.ride2

import android.media.MediaPlayer
import app.ride.DispatchLambda
import kotlin.jvm.internal.t_2

/**
 * Error exit of playback, running the same cleanup as PlaybackCompletionListener.
 */
internal class PlaybackErrorListener(
    onFinished: DispatchLambda,
    private val playbackController: FeedbackPlayer,
    private val completionFlag: t_2,
) : MediaPlayer.OnErrorListener {
    private val onFinished: () -> Unit = onFinished

    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        playbackController.releasePlayer()
        FeedbackPlayer.finishOnce(onFinished as DispatchLambda, playbackController, completionFlag)
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true
    }
}
