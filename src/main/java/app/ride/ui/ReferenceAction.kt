/*
 * Runs one of many fixed operations on a single stored receiver, chosen by an integer kind. Each
 * branch casts the receiver to the type that branch expects, then calls into it, reads or replaces
 * its state flows, or launches coroutines in its viewModelScope. Every branch except two returns
 * Unit; kinds 1 and 21 return the Boolean from an isOnline call. Any kind outside 0 to 28 falls to
 * the ride start or state-handling branch.
 */
package app.ride.ui

import android.os.Looper
import androidx.lifecycle.viewModelScope
import app.download.Downloading
import app.download.PackReady
import app.download.Paused
import app.download.PostureVideoPack
import app.download.RidingViewModel
import app.navigation2.endCalibrationRecoveryAction
import app.navigation2.HomeCalibrationRecoveryUiState
import app.navigation2.HomeCalibrationRecoveryViewModel
import app.ride2.AudioPlaybackController
import app.ride2.BleReconnectController
import app.ride2.NetworkCheckerHolder
import app.ride2.DeviceState
import app.ride3.BleHeartbeatManager
import app.ride3.DeviceStorage
import app.ride3.ConnectionState
import app.ride5.RideDashboardViewModel
import app.ride5.RefreshStateCoroutine
import app.ride5.CheckConnectionCoroutine
import app.ride5.PauseAction
import app.ride5.StartAction
import app.ride5.StateHandler
import app.dialog.ModifierHolder
import app.support.ActivityCallbackHolder
import app.net.NetworkConnectivityChecker
import app.tasks.ReceiverRunnable
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore
import com.valvivio.novuto.dashboard.RidingDataV2Activity
import posture.calibration.AudioPlayer
import app.compass.CompassController
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Zero-argument callback bound to [receiver]; [kind] selects the action to run. */
class ReferenceAction(private val receiver: Any,
    private val kind: Int) : () -> Any? {
  /**
   * Each kind expects one receiver type. A receiver of the wrong type throws ClassCastException at
   * the cast, before that branch has any side effect.
   */
  override fun invoke(): Any? {
    when(kind) {
      0 -> {
        val receiver = receiver as PoiSearchViewModel
        // The coroutine runs in the view model's viewModelScope, so clearing the view model
        // cancels it.
        receiver.viewModelScope.launch(block = ClearHistoryCoroutine(receiver))
      }
      1 -> {
        val receiver = receiver as NetworkCheckerHolder
        // This value is returned as is, unlike the Unit that most branches end with.
        return receiver.networkChecker.isOnline()
      }
      2 -> {
        val receiver = receiver as AudioPlaybackController
        // The stop runs synchronously only when called on the handler's own looper. From any other
        // thread it is posted at the front of the queue, so it runs ahead of messages already
        // pending but after this call returns.
        if (Looper.myLooper() == receiver.mainHandler.looper) {
          receiver.stopImmediately()
        } else {
          receiver.mainHandler.postAtFrontOfQueue(ReceiverRunnable(receiver,4))
        }
      }
      3 -> {
        val receiver = receiver as HomeCalibrationRecoveryViewModel
        val current = receiver.state.value
        // copy keeps every other field and only refreshes the record from the store and clears the
        // error.
        receiver.state.value = current.copy(record=receiver.recoveryStore.current(), error=null)
      }
      4 -> {
        val receiver = receiver as CompassController
        receiver.onAction()
      }
      5 -> {
        val receiver = receiver as HomeCalibrationRecoveryViewModel
        // The ending flag blocks a second launch while an end is already under way, and a missing
        // record makes this a no-op.
        if(!receiver.state.value.ending && receiver.state.value.record != null) {
          val record = requireNotNull(receiver.state.value.record)
          // The client and the store are cast to concrete types, so other implementations throw
          // here.
          val currentState = (receiver.bleClient as BleHeartbeatManager).connectionStateFlow.value
          val savedDevice = (receiver.deviceStore as DeviceStorage).loadDevice()
          // Only end the recovery when the recorded device is the one currently connected.
          if(currentState == ConnectionState.CONNECTED && savedDevice != null && record.deviceSn == savedDevice.name && record.deviceAddress?.equals(savedDevice.address, true) == true) {
            // ending is set before the launch, so a repeat call sees the guard above and does
            // nothing. The address check ignores case, so "AA:BB" matches "aa:bb", and a null
            // recorded address never matches.
            receiver.state.value = receiver.state.value.copy(ending=true, error=null)
            receiver.viewModelScope.launch { endCalibrationRecoveryAction(record,receiver) }
          } else {
            // On any mismatch, such as a disconnected state, no saved device or a different
            // serial, the record is dropped and the UI state is reset to its defaults.
            receiver.recoveryStore.clear()
            receiver.state.value = HomeCalibrationRecoveryUiState()
          }
        }
      }
      6 -> {
        val receiver = receiver as CalibratingActivity
        // The store is cleared before the overlay is marked and the activity finishes.
        receiver.calibrationRecoveryStore.clear()
        receiver.bleReconnectOverlay.markPaused()
        receiver.finish()
      }
      7 -> {
        val receiver = receiver as CalibratingActivity
        receiver.finish()
      }
      8 -> {
        val receiver = receiver as CalibrationRecoveryStore
        receiver.clear()
      }
      9 -> {
        val receiver = receiver as CalibratingActivity
        receiver.onStartVoiceDone()
      }
      10 -> {
        val receiver = receiver as CalibratingActivity
        receiver.finishCalibration()
      }
      11 -> {
        val receiver = receiver as CalibratingActivity
        receiver.finish()
      }
      12 -> {
        val receiver = receiver as CalibratingActivity
        receiver.finish()
      }
      13 -> {
        val receiver = receiver as BleReconnectController
        receiver.startReconnect()
      }
      14 -> {
        val receiver = receiver as ActivityCallbackHolder
        receiver.dispatch()
      }
      15 -> {
        val receiver = receiver as ActivityCallbackHolder
        receiver.dispatch()
      }
      16 -> {
        val receiver = receiver as RidingDataV2Activity
        receiver.finish()
      }
      17 -> {
        val receiver = receiver as RidingDataV2Activity
        receiver.finish()
      }
      18 -> {
        val receiver = receiver as BleReconnectController
        receiver.startReconnect()
      }
      19 -> {
        val receiver = receiver as BleReconnectController
        receiver.refreshDeviceSn()
      }
      20 -> {
        val receiver = receiver as AudioPlayer
        receiver.stopPlayback()
        // The callback is taken and the field nulled before it is invoked, so it fires at most
        // once. A new callback assigned during that call is kept.
        val callback = receiver.onFinished
        receiver.onFinished = null
        callback?.invoke()
      }
      21 -> {
        val receiver = receiver as NetworkConnectivityChecker
        return receiver.isOnline()
      }
      22 -> {
        val receiver = receiver as RidingViewModel
        // A vehicleType of 0 selects ROAD, and any other value selects MOUNTAIN.
        val videoPack = if(receiver.postureSceneState.value.vehicleType == 0) {
          PostureVideoPack.ROAD
        } else {
          PostureVideoPack.MOUNTAIN
        }
        val repository = receiver.postureVideoPackRepository
        val currentState = repository.states.value[videoPack]
        // A running download is paused; otherwise a download starts unless the pack is ready.
        if(currentState is Downloading) {
          // The state is read again and the pause happens only if it is still Downloading.
          // latestState supplies the percent carried into Paused.
          val latestState = repository.states.value[videoPack]
          if(latestState is Downloading) {
            // The paused flag is set and the state updated before the job is cancelled.
            repository.paused.set(true)
            repository.updateState(videoPack,
                Paused(latestState.percent))
            repository.job?.cancel()
          }
        } else if(currentState !is PackReady) {
          repository.startDownload(videoPack)
        }
      }
      23 -> {
        val receiver = receiver as RideDashboardViewModel
        val currentChart = receiver.mutableChartState.value
        // Nothing happens unless the chart is enabled and not already in progress. Without a
        // serial but with device info, a claim is tried and the attach choice raised; the flag
        // check limits this to once while it stays set. Without both, the connection is checked.
        // With a serial, the state is refreshed.
        if(currentChart.enabled) {
          if(!currentChart.inProgress) {
            if(!receiver.sessionController.hasDeviceSn) {
              if(receiver.sessionController.deviceInfoState.value != null) {
                if(!receiver.mutableState.value.deviceAttachChoiceRequired) {
                  receiver.sessionController.tryClaimOnce()
                  receiver.mutableState.update {
                    it.copy(deviceAttachChoiceRequired = true)
                  }
                }
              } else {
                receiver.sessionReady = true
                // The new chart state keeps enabled and passes true as its second value, and
                // sessionReady is set before the coroutine launches.
                receiver.mutableChartState.value = ModifierHolder(currentChart.enabled, true)
                receiver.viewModelScope.launch { CheckConnectionCoroutine(receiver).run() }
              }
            } else {
              receiver.sessionReady = true
              receiver.mutableChartState.value = ModifierHolder(currentChart.enabled, true)
              receiver.viewModelScope.launch { RefreshStateCoroutine(receiver).run() }
            }
          }
        }
      }
      24 -> {
        val receiver = receiver as RideDashboardViewModel
        // This acts only while the posture calibration choice is pending.
        if(receiver.mutableState.value.postureCalibrationChoiceRequired) {
          receiver.startRide(true, false)
        }
      }
      25 -> {
        val receiver = receiver as RideDashboardViewModel
        if(receiver.mutableState.value.postureCalibrationChoiceRequired) {
          // Whether the session is ACTIVE is stored first. An inactive ride only dismisses the
          // error; an active one marks an action in progress, hides the choice and launches
          // PauseAction.
          receiver.wasRideActive = (receiver.mutableState.value.sessionState == DeviceState.ACTIVE)
          receiver.skipRideStart = false
          if(!receiver.wasRideActive) {
            receiver.dismissError()
          } else {
            receiver.mutableState.update {
              it.copy(isActionInProgress = true, postureCalibrationChoiceRequired = false, error = null)
            }
            receiver.viewModelScope.launch(block = PauseAction(receiver))
          }
        }
      }
      26 -> {
        val receiver = receiver as RideDashboardViewModel
        // Clears the remembered active flag and publishes the chart before hiding the calibration
        // choice.
        receiver.wasRideActive = false
        receiver.publishChartState()
        receiver.mutableState.update {
          it.copy(postureCalibrationChoiceRequired = false)
        }
      }
      27 -> {
        val receiver = receiver as RideDashboardViewModel
        // This moves from the countdown step to the calibration step only if the countdown flag is
        // set.
        if(receiver.mutableState.value.postureCalibrationCountdownRequired) {
          receiver.mutableState.update {
            it.copy(postureCalibrationCountdownRequired = false, postureCalibrationRequired = true)
          }
        }
      }
      28 -> {
        val receiver = receiver as RideDashboardViewModel
        if(receiver.mutableState.value.postureCalibrationSuccessRequired) {
          // When skipRideStart is set, the ride is not started; both flags are reset and the
          // success step is hidden instead.
          if(!receiver.skipRideStart) {
            receiver.startRide(false, receiver.wasRideActive)
          } else {
            receiver.skipRideStart = false
            receiver.wasRideActive = false
            receiver.mutableState.update {
              it.copy(postureCalibrationSuccessRequired = false)
            }
          }
        }
      }
      else -> {
        // Kinds 29 and above and any negative kind reach this branch. It is ignored while
        // isActionInProgress is true.
        val receiver = receiver as RideDashboardViewModel
        val currentState = receiver.mutableState.value.sessionState
        if(!receiver.mutableState.value.isActionInProgress) {
          // IDLE, FINISHED_PENDING_SYNC and FINISHED start a new ride. Any other state, for
          // example ACTIVE, goes to StateHandler with the state captured above.
          if(currentState in listOf(DeviceState.IDLE,
              DeviceState.FINISHED_PENDING_SYNC, DeviceState.FINISHED)) {
            receiver.mutableState.update {
              it.copy(isActionInProgress = true, error = null)
            }
            receiver.viewModelScope.launch(block = StartAction(receiver))
          } else {
            receiver.mutableState.update {
              it.copy(isActionInProgress = true, error = null)
            }
            receiver.viewModelScope.launch(block = StateHandler(currentState,
                receiver))
          }
        }
      }
    }
    // This is the result for every branch that does not return early.
    return Unit
  }
}
