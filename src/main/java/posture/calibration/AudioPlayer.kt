/*
 * Holds the shared state for calibration voice prompts: a main-thread scope, the running prompt
 * job, the current MediaPlayer and a one-shot completion callback. Because reset is registered
 * with the tracker's stop listeners, a stop from the tracker cancels the job, drops the callback
 * and pending queue entry, releases the player and gives back the CALIBRATION source.
 */
package posture.calibration

import android.content.Context
import android.media.MediaPlayer
import app.ride2.ConnectionType
import app.ride2.RideMotionTracker
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers

class AudioPlayer @Inject constructor(
    val context: Context,
    val voiceCoordinator: RideMotionTracker
) {
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate
    )
    val queue = PlaybackQueue()
    var playbackJob: Job? = null
    var mediaPlayer: MediaPlayer? = null
    var onFinished: (() -> Unit)? = null

    init {
        voiceCoordinator.stopListeners.add(::reset)
    }

    fun reset(): Unit {
        playbackJob?.cancel()
        playbackJob = null
        onFinished = null
        queue.pending = null
        stopPlayback()
        voiceCoordinator.releaseSource(ConnectionType.CALIBRATION)
    }

    fun stopPlayback(): Unit {
        // MediaPlayer.stop can throw IllegalStateException in some player states, so the failure
        // is swallowed and release still runs.
        runCatching { mediaPlayer?.stop() }
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private companion object
}
