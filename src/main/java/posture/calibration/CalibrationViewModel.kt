/*
 * Drives the posture calibration overlay. A request shows it and runs a recovery check, which
 * starts the repeating prompt and a 60-second timeout job. When the reconnect dialog appears,
 * calibration pauses: audio is reset and a pending check is marked, which runs again once the
 * dialog hides. A coordinator timeout locks out later coordinator errors through
 * isCalibrationLocked. The public reset, dismiss, end-ride and cleanup methods each clear the
 * active page and cancel the timeout job.
 */
package posture.calibration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ride2.BleReconnectController
import app.ride2.CalibrationController
import app.ride2.DialogVisibility
import app.ride2.DismissDirection
import app.ride2.RideSessionController
import app.ride3.ConnectionState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Three request flows open the overlay, the reconnect dialog pauses it, and coordinator error and
 * timeout flows replace its state; the coordinator's completion and upload errors, and its bike
 * type for the voice prompt, go to the shared collector.
 */
@HiltViewModel
class CalibrationViewModel @Inject constructor(
    val coordinator: PostureCalibrationSync,
    val audioPlayer: AudioPlayer,
    activeRideSession: RideSessionController,
    val bleReconnectOverlay: BleReconnectController,
    val heartbeatCalibrationFlowCoordinator: CalibrationController
) : ViewModel() {
    val uiState = MutableStateFlow(PostureCalibrationUiState())
    val calibrationState: StateFlow<PostureCalibrationUiState> = uiState.asStateFlow()
    /**
     * True while this view model has started bleReconnectOverlay; every start and stop site checks
     * it so neither is repeated.
     */
    internal var isPostureActive = false
    private var timeoutJob: Job? = null
    /**
     * Set whenever the reconnect dialog is not hidden, and consumed the next time it hides.
     */
    internal var hasPendingCalibration = false
    /**
     * Once a timeout sets this, the error collector drops every later coordinator error, so the
     * timeout screen stays.
     */
    internal var isCalibrationLocked = false

    init {
        viewModelScope.launch {
            coordinator.headPostureRequested.collect {
                startPostureCalibration()
            }
        }
        viewModelScope.launch {
            coordinator.leftPostureRequested.collect {
                startPostureCalibration()
            }
        }
        viewModelScope.launch {
            coordinator.jointPostureRequested.collect {
                startPostureCalibration()
            }
        }
        viewModelScope.launch {
            // The coordinator's completion and errors go to the shared collector.
            HeadPostureCollectContinuation(this@CalibrationViewModel)()
        }
        viewModelScope.launch {
            LeftPostureCollectContinuation(this@CalibrationViewModel)()
        }
        viewModelScope.launch {
            ErrorStateCollectContinuation(this@CalibrationViewModel)()
        }
        viewModelScope.launch {
            JointPostureCollectContinuation(this@CalibrationViewModel)()
        }
        viewModelScope.launch {
            bleReconnectOverlay.stateFlow.collect { state ->
                if (state.phase == DialogVisibility.Hidden) {
                    // A Hidden phase only acts after a non-hidden phase was seen; for example,
                    // Hidden arriving first does nothing.
                    if (hasPendingCalibration) {
                        hasPendingCalibration = false
                        // The flag is consumed even if the overlay closed in the meantime, so a
                        // later Hidden will not rerun the check.
                        if (!uiState.value.visible) return@collect
                        // Starts from a fresh visible state, dropping any error or timeout, before
                        // the check runs again inside this collector.
                        uiState.value = PostureCalibrationUiState(
                            visible = true
                        )
                        runCalibrationCheck()
                    }
                } else {
                    hasPendingCalibration = true
                    audioPlayer.reset()
                    // The stale error is cleared only on an open, unfinished overlay, so a
                    // completed state is left alone.
                    if (uiState.value.visible && !uiState.value.completed) {
                        uiState.value = uiState.value.copy(error = null)
                    }
                }
            }
        }
        viewModelScope.launch {
            coordinator.errorState.collect { error ->
                if (error == null || isCalibrationLocked) return@collect
                uiState.value = PostureCalibrationUiState(
                    visible = true,
                    error = error
                )
                // Stops the 60-second timer so it cannot end calibration on top of the error
                // screen.
                cancelTimeoutJob()
            }
        }
        viewModelScope.launch {
            coordinator.timeoutState.collect { timeout ->
                if (timeout == null || !uiState.value.visible || uiState.value.completed) {
                    return@collect
                }
                // Locks out later coordinator errors before the timed-out state is shown.
                isCalibrationLocked = true
                uiState.value = PostureCalibrationUiState(
                    visible = true,
                    timedOut = true
                )
                cancelTimeoutJob()
                audioPlayer.reset()
            }
        }
    }

    fun resetCalibration(): Unit {
        heartbeatCalibrationFlowCoordinator.setActivePage(DismissDirection.NONE)
        cancelTimeoutJob()
        uiState.value = PostureCalibrationUiState()
    }

    fun dismissCalibration(): Unit {
        heartbeatCalibrationFlowCoordinator.setActivePage(DismissDirection.NONE)
        cancelTimeoutJob()
        uiState.value = PostureCalibrationUiState()
    }

    /**
     * Local state is reset at once, while stopping recovery on the coordinator runs in the
     * background and its result is not used.
     */
    fun endRide(): Unit {
        heartbeatCalibrationFlowCoordinator.setActivePage(DismissDirection.NONE)
        cancelTimeoutJob()
        audioPlayer.reset()
        releaseOverlay()
        uiState.value = PostureCalibrationUiState()
        viewModelScope.launch {
            resetRideCoroutine(this@CalibrationViewModel)
        }
    }

    fun releaseOverlay(): Unit {
        // Makes repeated calls harmless: only the first call after a start stops the overlay.
        if (!isPostureActive) return
        isPostureActive = false
        bleReconnectOverlay.stop()
    }

    fun startPostureCalibration(): Unit {
        // A visible overlay means a run is already in progress, so repeated requests from the
        // three flows are ignored.
        if (uiState.value.visible) return
        heartbeatCalibrationFlowCoordinator.setActivePage(DismissDirection.POSTURE)
        uiState.value = PostureCalibrationUiState(visible = true)
        if (!isPostureActive) {
            isPostureActive = true
            bleReconnectOverlay.start()
        }
        viewModelScope.launch {
            postureCalibrationCoroutine(this@CalibrationViewModel)
        }
    }

    suspend fun runCalibrationCheck(): Unit {
        // Returns early if the overlay is closed or finished, or the reconnect dialog is showing;
        // the dialog collector calls this again when it hides.
        if (!uiState.value.visible ||
            uiState.value.completed ||
            bleReconnectOverlay.stateFlow.value.phase != DialogVisibility.Hidden
        ) return
        coordinator.startCalibrationRecovery()
            .onSuccess {
                // Checked again because the dialog may have appeared while
                // startCalibrationRecovery was running.
                if (bleReconnectOverlay.stateFlow.value.phase == DialogVisibility.Hidden) {
                    // Start the repeating prompt unless it is already running.
                    if (audioPlayer.playbackJob == null) {
                        audioPlayer.queue.pending = null
                        audioPlayer.playbackJob = audioPlayer.scope.launch {
                            repeatPromptCoroutine(audioPlayer)
                        }
                    }
                    // Replaces any earlier timer, so only one 60-second countdown runs at a time.
                    cancelTimeoutJob()
                    timeoutJob = viewModelScope.launch {
                        calibrationTimeoutCoroutine(this@CalibrationViewModel)
                    }
                }
            }
            .onFailure { error ->
                audioPlayer.reset()
                // The start error is shown only when the dialog is hidden, the link is connected
                // and the message is not the Bluetooth-disconnected text; disconnect failures are
                // left to the reconnect flow.
                if (bleReconnectOverlay.stateFlow.value.phase == DialogVisibility.Hidden &&
                    coordinator.connectionState.value == ConnectionState.CONNECTED &&
                    error.message != "蓝牙已断开"
                ) {
                    uiState.value = PostureCalibrationUiState(
                        error = error.message ?: "体态校准启动失败"
                    )
                }
            }
    }

    fun cancelTimeoutJob(): Unit {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    override fun onCleared(): Unit {
        // Does the same cleanup as endRide but neither resets the UI state nor calls the
        // coordinator.
        heartbeatCalibrationFlowCoordinator.setActivePage(DismissDirection.NONE)
        cancelTimeoutJob()
        audioPlayer.reset()
        releaseOverlay()
    }

    private companion object
}
