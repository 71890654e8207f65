package app.ride2

import android.media.MediaPlayer
import app.ride.DispatchLambda
import kotlin.jvm.internal.t_2

/**
 * 播放完成与出错两种出口走同一段清理。
 */
internal class PlaybackCompletionListener(
    onFinished: DispatchLambda,
    private val playbackController: FeedbackPlayer,
    private val completionFlag: t_2,
) : MediaPlayer.OnCompletionListener {
    private val onFinished: () -> Unit = onFinished

    /**
     * Same exit as PlaybackErrorListener: the player is released first, then finishOnce gets
     * onFinished and completionFlag.
     */
    override fun onCompletion(player: MediaPlayer) { playbackController.releasePlayer(); FeedbackPlayer.finishOnce(onFinished as DispatchLambda, playbackController, completionFlag) }
}
