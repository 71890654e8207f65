/*
 * Ends a calibration that is still open and unfinished 60 seconds after it starts. It releases the
 * reconnect overlay, resets audio and asks the coordinator to stop recovery. On success it plays
 * the completion clip once and clears the UI state when the clip ends or cannot play. On failure
 * it shows the timeout-exit error, turns the overlay back on and starts the repeating prompt.
 * Cancelling the job during the delay, through cancelTimeoutJob, skips all of this.
 */
package posture.calibration

import android.media.MediaPlayer
import app.ride2.ConnectionType
import com.valvivio.novuto.R
import app.ride2.NavigationAudioAttributes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun calibrationTimeoutCoroutine(viewModel: CalibrationViewModel): Unit {
    // The view model cancels this job on errors, timeouts and dismissal, so getting past the delay
    // means none of those happened within the minute.
    delay(60_000L)
    if (!viewModel.uiState.value.visible || viewModel.uiState.value.completed) {
        return
    }
    viewModel.releaseOverlay()
    viewModel.audioPlayer.reset()
    viewModel.coordinator.stopCalibrationRecovery()
        .onSuccess {
            val audioPlayer = viewModel.audioPlayer
            val onDone: () -> Unit = {
                viewModel.uiState.value = PostureCalibrationUiState()
            }
            // Clears any prompt state again before playing, so the completion clip cannot overlap
            // the repeating prompt or fire a stale callback.
            audioPlayer.playbackJob?.cancel()
            audioPlayer.playbackJob = null
            audioPlayer.onFinished = null
            audioPlayer.stopPlayback()
            val coordinator = audioPlayer.voiceCoordinator
            // Without the audio source the completion is reported right away.
            if (!coordinator.requestSource(ConnectionType.CALIBRATION, false)) {
                onDone()
            } else {
                audioPlayer.onFinished = onDone
                val player = MediaPlayer.create(
                    audioPlayer.context,
                    R.raw.posture_calibration_completed,
                    NavigationAudioAttributes.audioAttributes,
                    0
                )
                // MediaPlayer.create returns null when the clip cannot be prepared; the source is
                // then released and the callback runs at once, so the UI still resets.
                if (player == null) {
                    coordinator.releaseSource(ConnectionType.CALIBRATION)
                    val callback = audioPlayer.onFinished
                    if (callback != null) {
                        audioPlayer.onFinished = null
                        callback()
                    }
                } else {
                    audioPlayer.mediaPlayer = player
                    // The callback is read and cleared before it is called, so it runs at most
                    // once, and not at all if reset cleared it first.
                    player.setOnCompletionListener {
                        coordinator.releaseSource(ConnectionType.CALIBRATION)
                        audioPlayer.mediaPlayer = null
                        it.release()
                        val callback = audioPlayer.onFinished
                        if (callback != null) {
                            audioPlayer.onFinished = null
                            callback()
                        }
                    }
                    player.start()
                }
            }
        }
        .onFailure { error ->
            viewModel.uiState.value = PostureCalibrationUiState(
                visible = true,
                timeoutExitFailed = true,
                error = error.message ?: "结束校准失败"
            )
            // releaseOverlay turned the overlay off above, so it is restarted here with the flag
            // kept in step, keeping start and stop paired.
            if (!viewModel.isPostureActive) {
                viewModel.isPostureActive = true
                viewModel.bleReconnectOverlay.start()
            }
            val audioPlayer = viewModel.audioPlayer
            // A prompt loop is started only when none exists, so this failure path never launches
            // a second loop.
            if (audioPlayer.playbackJob == null) {
                audioPlayer.queue.pending = null
                audioPlayer.playbackJob = audioPlayer.scope.launch {
                    repeatPromptCoroutine(audioPlayer)
                }
            }
        }
}
