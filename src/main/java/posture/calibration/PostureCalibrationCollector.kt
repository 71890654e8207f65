/*
 * Turns emissions from several calibration flows into view-model changes through one collector
 * class. Its integer kind is fixed at construction and picks both the branch and the type each
 * value is cast to. Kinds 0 to 4 serve the coordinator's success, error and bike-type flows, the
 * reconnect overlay, and the error flow again. Any other kind takes connection states. Every
 * branch except the CONNECTED case acts only while uiState is visible, and branches that end a run
 * replace uiState with a new state whose visible defaults to false, which silences later
 * emissions.
 */
package posture.calibration

import android.media.MediaPlayer
import androidx.lifecycle.viewModelScope
import app.ride3.ConnectionState
import bike.BikeType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import app.ride2.ConnectionType
import com.valvivio.novuto.R
import app.ride2.DialogVisibility
import app.ride2.NavigationAudioAttributes
import app.ride2.BleReconnectOverlayState

/**
 * Values 0 to 4 select named branches and any other value falls to the else branch; a value whose
 * runtime type doesn't match that branch's cast throws ClassCastException.
 */
internal class PostureCalibrationCollector(
    val viewModel: CalibrationViewModel,
    private val kind: Int
) : FlowCollector<Any?>{
    override suspend fun emit(value: Any?) {
        when (kind){
            0 ->{
                val currentState = viewModel.uiState.value
                // Success counts only with no timeout and the reconnect overlay hidden; a success
                // arriving while the overlay shows is dropped, not deferred.
                if (currentState.visible && !currentState.timedOut && viewModel.bleReconnectOverlay.stateFlow.value.phase == DialogVisibility.Hidden) {
                    viewModel.resetCalibration()
                    viewModel.releaseOverlay()
                    // Stops the previous clip and its job and clears onFinished before taking the
                    // audio source, so the prompt can't overlap old playback and the new
                    // completion listener invokes nothing.
                    with(viewModel.audioPlayer) {
                        reset()
                        playbackJob?.cancel()
                        playbackJob = null
                        onFinished = null
                        stopPlayback()
                        val connectionType = ConnectionType.CALIBRATION
                        // A refused source means no clip plays, but the completed state below is
                        // still set.
                        if (voiceCoordinator.requestSource(connectionType, false)) {
                            val player = MediaPlayer.create(
                                context,
                                R.raw.front_posture,
                                NavigationAudioAttributes.audioAttributes,
                                0
                            )
                            // MediaPlayer.create returns null on failure; the source is handed
                            // back so it isn't held with nothing playing.
                            if (player == null) {
                                voiceCoordinator.releaseSource(connectionType)
                            } else {
                                mediaPlayer = player
                                player.setOnCompletionListener { onFinished?.invoke() }
                                player.start()
                            }
                        }
                    }
                    // Only completed is set, so visible becomes false and every branch that checks
                    // visible ignores later emissions.
                    viewModel.uiState.value = PostureCalibrationUiState(
                        completed = true,
                    )
                }
            }
            1 ->{
                val error = value as String
                val currentState = viewModel.uiState.value
                // Unlike branch 0, an error is dropped once completed is set, so a late error
                // can't overwrite a finished run.
                if (currentState.visible && !currentState.timedOut && !currentState.completed) {
                    val errorMessage: String = error
                    viewModel.resetCalibration()
                    viewModel.releaseOverlay()
                    viewModel.audioPlayer.reset()

                    viewModel.uiState.value = PostureCalibrationUiState(
                        error = errorMessage
                    )
                }
            }
            2 ->{
                val bikeType = value as BikeType
                val currentState = viewModel.uiState.value
                val overlayState = viewModel.bleReconnectOverlay.stateFlow.value

                // Unlike branch 0, timedOut isn't checked here.
                if (currentState.visible && !currentState.completed  && overlayState.phase == DialogVisibility.Hidden) {
                    val newBikeType = bikeType
                    with(viewModel.audioPlayer) {
                        // queue.pending keeps the last announced type, so repeats are silent:
                        // FRONT, FRONT, REAR plays two clips. Pending is stored before the source
                        // request, so a refused request isn't retried for the same type.
                        if (queue.pending != newBikeType) {
                            queue.pending  = newBikeType
                            playbackJob?.cancel()
                            playbackJob = null
                            onFinished = null
                            stopPlayback()
                            val connectionType = ConnectionType.CALIBRATION
                            voiceCoordinator.releaseSource(connectionType)
                            if (voiceCoordinator.requestSource(connectionType, false)) {
                                // Used as an expression without else, so this when must cover
                                // every BikeType and a new constant fails compilation here.
                                val message = when (newBikeType) {
                                    BikeType.FRONT -> R.raw.front_bike
                                    BikeType.REAR -> R.raw.rear_bike
                                    BikeType.BOTH -> R.raw.no_bike
                                }
                                val voicePlayer = MediaPlayer.create(
                                    context,
                                    message,
                                    NavigationAudioAttributes.audioAttributes,
                                    0
                                )
                                if (voicePlayer == null) {
                                    voiceCoordinator.releaseSource(connectionType)
                                } else {
                                    mediaPlayer = voicePlayer
                                    voicePlayer.setOnCompletionListener { onFinished?.invoke() }
                                    voicePlayer.start()
                                }
                            }
                        }
                    }
                }
            }
            3 ->{
                val overlayState = value as BleReconnectOverlayState
                val currentState = viewModel.uiState.value
                // Reacts when the overlay appears by cancelling calibration and audio but keeping
                // uiState, so branches 0 and 2 drop events until the phase is Hidden again.
                if (currentState.visible && !currentState.completed && overlayState.phase != DialogVisibility.Hidden) {
                    viewModel.resetCalibration()
                    viewModel.audioPlayer.reset()
                }
            }
            4 ->{
                val currentState = viewModel.uiState.value
                if (currentState.visible && !currentState.completed) {
                    // Unlike branch 1, this ignores timedOut and leaves uiState unchanged.
                    viewModel.cancelTimeoutJob()
                }
            }
            else -> {
                val bleState = value as ConnectionState
                // CONNECTED arms disconnect handling and clears the lock, whatever the screen's
                // visibility.
                if (bleState == ConnectionState.CONNECTED) {
                    viewModel.hasPendingCalibration = true
                    viewModel.isCalibrationLocked = false
                    return
                }

                // A disconnect is handled once per connection: CONNECTED, DISCONNECTED,
                // DISCONNECTED cleans up once, because the lock set below blocks the second.
                // States other than these two return here.
                if (!viewModel.uiState.value.visible || !viewModel.hasPendingCalibration || bleState != ConnectionState.DISCONNECTED || viewModel.isCalibrationLocked) {
                    return
                }

                viewModel.isCalibrationLocked = true
                viewModel.resetCalibration()
                viewModel.audioPlayer.reset()
                viewModel.releaseOverlay()

                viewModel.uiState.value = PostureCalibrationUiState(
                    disconnected = true,
                )

                // launch returns at once, so emit doesn't wait for the recovery stop and
                // collection continues.
                viewModel.viewModelScope.launch { PostureWatchContinuation(viewModel)() }
            }
        }
    }
}
