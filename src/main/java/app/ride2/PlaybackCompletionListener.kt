/*
 * On normal completion, releases the player first, then calls FeedbackPlayer.finishOnce with the
 * same callback and completionFlag that the error listener is given.
 */
package app.ride2

import android.media.MediaPlayer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 播放完成与出错两种出口走同一段清理。
 */
internal class PlaybackCompletionListener(
    private val onFinished: (() -> Unit)?,
    private val playbackController: FeedbackPlayer,
    private val completionFlag: AtomicBoolean,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) { playbackController.releasePlayer(); FeedbackPlayer.finishOnce(onFinished, playbackController, completionFlag) }
}
