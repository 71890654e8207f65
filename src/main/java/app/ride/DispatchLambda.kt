/*
 * Bundles many zero-argument callbacks into one function class. Invoke switches on kind, casts
 * target to the type that branch expects, and then either runs a side effect or returns a value
 * built from target. Side effects include clearing state, releasing a player, launching screens
 * and dismissing a dialog. The casts happen only at call time, so a kind paired with a target of
 * the wrong type fails with ClassCastException when invoked, not when constructed. Any kind not
 * listed, such as 4, 8 or 17 to 20, falls through to the last branch, which resets the calibration
 * UI state.
 */
package app.ride

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import kotlinx.coroutines.launch
import app.devicestate.DeviceStatus
import app.imagepicker.ImagePicker
import app.panel.PanelController
import app.ride2.BleReconnectController
import app.ride2.EmitStateJob
import app.ride2.FeedbackPlayer
import app.ride2.RideTelemetryScores
import app.ride4.RideStatsPanel
import app.ride4.RideButton
import app.status.DeviceStatusChecker
import app.ride6.isLocationEnabled
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.MobileLoginActivity
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.CalibrationActivity
import com.valvivio.novuto.ble.CalibrationGridView
import com.valvivio.novuto.ble.ConnectionTypeActivity
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import com.valvivio.novuto.dashboard.RidingDataV2Activity
import com.valvivio.novuto.media.AlbumPickActivity
import com.valvivio.novuto.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import posture.calibration.CalibrationViewModel
import posture.calibration.PostureCalibrationUiState

/**
 * Zero-argument callbacks; [kind] selects the body and [target] is the captured object.
 */
class DispatchLambda(
    val target: Any?,
    val kind: Int
) : () -> Any? {

    /**
     * The return type depends on kind. A caller must know which kind it built before it casts the
     * result, for example a preferences object for 10 or a bitmap for 15.
     */
    override fun invoke(): Any? {
        @Suppress("UNCHECKED_CAST")
        return when (kind) {
            0 -> {
                // Thunk:()->Unit
                val t = target as RideViewModel
                // The load error is cleared first, then the counter rises by one, e.g. 2 becomes 3;
                // the counter value must be a Number or the cast throws.
                t._errorState.value = null
                val counter = t._retryCount
                counter.value = (counter.value as Number).toInt() + 1
                Unit
            }

            1 // Thunk:()->RideTelemetryScores
            -> {
                // Returns the captured object itself after the cast. A null target or one of
                // another type throws instead of returning.
                target as RideTelemetryScores
            }

            2 // Thunk:()->Unit
            -> {
                val t = target as FeedbackPlayer
                // Locking on the player instance keeps the release from overlapping with any other
                // code that synchronizes on the same object.
                synchronized(t) { t.releasePlayer() }
                Unit
            }

            3 // Thunk:()->Unit
            -> {
                val t = target as BleReconnectController
                // The emission runs as a new coroutine in the controller's own scope, so invoke
                // returns at once without waiting for it to finish.
                t.scope.launch { EmitStateJob(t).run() }
                Unit
            }

            5 // Thunk:()->Unit
            -> {
                val t = target as AlbumPickActivity
                // Whatever is waiting on the pending picker result receives an empty list, meaning
                // nothing was picked. The pending result is then cleared so a later pick does not
                // reuse it, and only after that does the activity close.
                emptyList<Uri>()
                    .let { uris: List<Uri> ->
                        ImagePicker.pendingResult?.complete(uris)
                        ImagePicker.pendingResult = null
                        t.finish()
                    }
            }

            6 -> {
                // Thunk:()->Unit
                val t = target as PanelController
                t.setEnabled(true)
                Unit
            }

            7 -> {
                // Thunk:()->IWXAPI
                val t = target as WXEntryActivity
                // A new API object is created on every invoke; nothing here caches it.
                WXAPIFactory
                    .createWXAPI(t, "WECHAT_APP_ID", true)
            }

            9 -> {
                // Thunk:()->Unit
                val t = target as MainActivity
                // Completes the upload job, cancels the upload context, and then clears restored.
                // Either upload field may be null, in which case that step is skipped but the flag
                // is still reset.
                t
                    .homeFlashSyncCoordinator
                    .also {
                        it.uploadJob?.complete(Unit)
                        it.uploadContext?.cancel(null)
                        t.restored = false
                    }
                Unit
            }

            10 // Thunk:()->SharedPreferences
            -> {
                (target as MobileLoginActivity)
                    .getSharedPreferences("novuto_login", Context.MODE_PRIVATE)
            }

            11 -> {
                // Thunk:()->DeviceStatus
                val t = target as DeviceStatusChecker
                // Combines the checker's availability result with the current location-services
                // state into one snapshot. Both values are read fresh on each call.
                t
                    .isAvailable()
                    .let {
                        DeviceStatus(it, isLocationEnabled(t.context))
                    }
            }

            // Needs only a plain Activity as target, so any activity can open the system Bluetooth
            // settings screen through this kind.
            12 -> {
                // Thunk:()->Unit
                Intent(Settings.ACTION_BLUETOOTH_SETTINGS).let {
                    (target as Activity)
                        .startActivity(it)
                }
            }

            13 -> {
                // Thunk:()->Unit
                val t = target as CalibrationActivity
                t
                    .startActivity(
                        Intent(t, ConnectionTypeActivity::class.java)
                    )
            }

            14 -> {
                // Thunk:()->Unit
                val t = target as AlertDialog
                t.dismiss()
            }

            15 -> {
                // Thunk:()->Bitmap
                val t = target as CalibrationGridView
                // Decodes the drawable into a new bitmap on each call, using the view's resources.
                BitmapFactory
                    .decodeResource(
                        t.resources,
                        R.drawable.ic_robot_not_shown
                    )
            }

            16 -> {
                // Reads the cancel-request property when invoke runs, so the caller gets its value
                // at that moment.
                val t = target as RideBleBridgeHandler
                t.otaDownloadCancelRequested
            }

            21 -> {
                // Thunk:()->Unit
                val t = target as RideButton
                // Launches by class name with FLAG_ACTIVITY_NEW_TASK because the only context used
                // is the button's, which need not be an activity. Any exception from the launch is
                // caught and ignored, so a failed launch just leaves the tap with no effect.
                try {
                    t.context.startActivity(
                        Intent()
                            .setClassName(
                                t.context,
                                "com.valvivio.novuto.dashboard.RidingDataV2Activity"
                            )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Exception) {
                }
            }

            22 -> {
                // Thunk:()->Unit
                val t = target as RideStatsPanel
                // Navigation happens only while no ride is active; during a ride the tap does
                // nothing. The screen comes from the panel's activityClassName, and launch
                // failures are ignored.
                if (!t.isRideActive()) {
                    try {
                        t.context.startActivity(
                            Intent()
                                .setClassName(t.context, t.activityClassName)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Exception) {
                    }
                }
                Unit
            }

            // Identity thunk: returns target without a cast, so the result may be null.
            23 -> target

            24 // Thunk:()->Unit
            -> {
                val t = target as RidingDataV2Activity
                t
                    .startActivity(
                        Intent(t, CalibrationActivity::class.java)
                    )
            }

            else // Thunk:()->Unit
            -> {
                // Replaces the whole UI state with a fresh one where only visible is set;
                // every other field returns to its default.
                val t = target as CalibrationViewModel
                t.uiState.value = (
                    PostureCalibrationUiState(visible = true)
                )
                Unit
            }
        }
    }
}
