/*
 * A no-argument callback whose behaviour is chosen by kind, with two untyped operands that each
 * case casts to the types it needs. A kind paired with the wrong operands fails with
 * ClassCastException only when invoked, not when built. The cases forward UI events to callbacks,
 * view models, system services and activities, and reset Compose state that the screens hold.
 * Every kind returns Unit.
 */
package app.ride.ui

import android.app.Activity
import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.ble.debug.BleDebugUiState
import app.ble.debug.BleDebugViewModel
import app.core.CardTone
import app.ride5.RideDashboardViewModel
import app.ride5.RidingDashboardState
import app.download.PostureVideoPack
import app.ride6.getActivity
import bluetooth2.RideScanCallback
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.core.ble.service.RideBleForegroundService
import kotlin.jvm.internal.Ref
import posture.calibration.CalibrationViewModel

/**
 * first and second are read only inside invoke, so their types are fixed by kind alone; for
 * example, kind 4 needs a BluetoothLeScanner and the RideScanCallback it was started with.
 */
class ActionDispatcher(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : () -> Any? {

    // Same as the primary constructor, with the two operands given in reverse order.
    constructor(kind: Int, second: Any?, first: Any?, swapped: Boolean) : this(kind, first, second)

    /**
     * Results of the inner calls, such as onSearchClick(), are dropped; the dispatcher always
     * yields Unit.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Kind 0 only logs the query; the search itself runs inside onSearchClick.
                val query = first as String
                val onSearchClick = second as () -> Any?
                Log.i("NovutoMap", "SiteSearchScreen: search button clicked, query='$query'")
                onSearchClick()
            }
            1 -> {
                val onItemClick = first as (Any?) -> Any?
                val item = (second as CardTone).id
                onItemClick(item)
            }
            2 -> {
                // goSettings may be null; the safe call skips it, and the settings screen still
                // opens.
                val goSettings = second as (() -> Any?)?
                val context = first as Activity
                goSettings?.invoke()
                // Started from an Activity, so no FLAG_ACTIVITY_NEW_TASK is needed here, unlike
                // kind 10.
                context.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            3 -> {
                val activity = first as CalibratingActivity
                val pack = second as PostureVideoPack
                val downloadManager = activity.postureVideoPackRepository
                // The download starts before RESULT_OK is set and the activity finishes, so it is
                // already under way when the caller gets the result.
                downloadManager.startDownload(pack)
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
            4 -> {
                val scanner = first as BluetoothLeScanner
                val callback = second as RideScanCallback
                // Android matches the scan to stop by callback, so this must be the same instance
                // passed to startScan.
                scanner.stopScan(callback)
            }
            5 -> {
                val locMgr = first as LocationManager
                val listener = second as LocationListener
                // Likewise, removeUpdates only detaches the exact listener instance that was
                // registered.
                locMgr.removeUpdates(listener)
            }
            6 -> {
                val controller = first as RideDashboardViewModel
                val showEndRideConfirmDialog = second as MutableState<Boolean>
                // The confirm dialog is hidden before finishRide runs.
                showEndRideConfirmDialog.value = false
                controller.finishRide(false)
            }
            7 -> {
                val rideController = first as RideDashboardViewModel
                val onDismiss = second as () -> Any?
                rideController.dismissError()
                onDismiss()
            }
            8 -> {
                val calViewModel = first as CalibrationViewModel
                val rideController = second as RideDashboardViewModel
                calViewModel.endRide()
                // The paused flag is cleared and the chart state published before isPaused in the
                // state flow is reset below.
                rideController.ridePaused = false
                rideController.publishChartState()
                // compareAndSet fails if another writer replaced the state between the read and
                // the write. The copy is then rebuilt from the fresh value until it succeeds, so
                // only isPaused changes.
                var this_update: RidingDashboardState
                do {
                    this_update = rideController.mutableState.value
                } while (!rideController.mutableState.compareAndSet(
                        this_update,
                        this_update.copy(isPaused = false)
                    ))
            }
            9 -> {
                val context = first as Context
                val vm = second as BleDebugViewModel
                // The STOP action goes to the foreground service through startService, not by
                // stopping the service directly.
                context.startService(
                    Intent(context, RideBleForegroundService::class.java)
                        .setAction("com.valvivio.novuto.core.ble.action.STOP")
                )
                vm.scanJob?.cancel()
                // Clearing the reference after cancel leaves no stale job on the view model.
                vm.scanJob = null
                var this_update: BleDebugUiState
                // Same retry-until-compareAndSet pattern as kind 8; only isScanning changes.
                do {
                    this_update = vm.stateFlow.value
                } while (!vm.stateFlow.compareAndSet(
                    this_update, this_update.copy(isScanning = false)
                ))
                // The log line is added after the state already shows the scan as stopped.
                vm.addLog("Scan stopped")
            }
            10 -> {
                val continueAnyway = second as MutableState<Boolean>
                val context = first as Context
                continueAnyway.value = false
                val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // getActivity is null when the Context has no Activity behind it; Android then
                // requires FLAG_ACTIVITY_NEW_TASK to start an activity.
                val activity = context.getActivity()
                if (activity == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
            11 -> {
                val message = first as String
                val context = second as Context
                Toast.makeText(
                    context, message, Toast.LENGTH_SHORT
                ).show()
            }
            12 -> {
                val onConfirmPauseTime = first as (Any?) -> Any?
                val pauseSecsRef = second as Ref.ObjectRef<Float?>
                // The ref is read at call time, so the callback gets the latest pause seconds, or
                // null if none was set.
                onConfirmPauseTime(pauseSecsRef.element)
            }
            else -> {
                // Covers every kind not listed above: hides the BLE enable dialog and resets the
                // float state to 0.
                val showBleEnableDialog = first as MutableState<Boolean>
                val floatState = second as MutableFloatState
                showBleEnableDialog.value = false
                floatState.floatValue = 0f
            }
        }
        return Unit
    }

}
