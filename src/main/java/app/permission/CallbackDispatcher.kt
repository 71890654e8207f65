/*
 * Routes callbacks from camera capture, image readers, futures, Play services tasks, permission
 * and activity results, and kotlinx-style descriptors to the object held in target, casting it to
 * whatever type the invoked callback expects. One class implements every listener interface, so
 * the kind passed at construction decides which branch runs in the methods that have several
 * cases. The only per-instance state is target and kind. Permission branches also read and clear
 * static holders such as SharedUtils.cachedInstance, RideUiState.pendingResult and
 * ScanSession.permissionResult. A target of the wrong type for the callback that fires ends in a
 * ClassCastException.
 */
package app.permission

import A.AsyncTransform
import A.ImageQueue
import A.SwitchRunnable

import F2.ExecutorProvider

import I.OutputSpec
import I.OutputTarget
import I.PendingFuture
import I.SurfaceOutput

import J3.RideUiState

import M.TextureViewRenderer

import M3.DialogFactory

import N4.ByteFormatter

import O4.EmptyValue

import W2.BlePermissionAction
import W2.DeniedAction
import W2.ScanSession

import W4.Threads

import app.support.SharedUtils

import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.os.Build

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.valvivio.novuto.ble.BlePermissionActivity
import com.valvivio.novuto.ble.CalibrationActivity
import com.valvivio.novuto.ble.QrScanActivity
import com.valvivio.novuto.location.LocationPermissionActivity
import com.valvivio.novuto.media.MicPermissionActivity

import e.ResultCallback
import e.ResultData

import m0.ValueHolder

import no.nordicsemi.android.ble.o_2

import q4.FailureResult
import q4.PendingResultImpl

import r.CaptureSession
import r.ZslControl

import s.CharacteristicsCompat

import s1.FutureCompleter
import s1.FutureResolver

import v.RepeatingRequestWaiter

import app.cache.ListenerRegistry

import y.CaptureException
import y.FlashStore
import y.HeartbeatMode
import y.ImageAvailableListener
import y.ImageHandle
import y.ObservedState
import y.RotationInfo
import y.StateObserver

/**
 * Routes callbacks from many sources to [target]; [kind] selects the handling.
 */
class CallbackDispatcher(
    val target: Any?,
    val kind: Int,
) : FutureResolver,
    ImageAvailableListener,
    ResultCallback,
    RotationCallback,
    OnSuccessListener<Any?>,
    OnCompleteListener<Any?>,
    o_2,
    AsyncTransform,
    StateObserver {

    /**
     * Kind 8 matches no numbered case in attachCompleter, onImageAvailable or onActivityResult, so
     * calls on this instance go to their else branches.
     */
    constructor() : this(EmptyValue.INSTANCE, 8)

    /**
     * Each branch hands the completer to the target or to work queued for it, then returns a label
     * string describing the future.
     */
    override fun attachCompleter(completer: FutureCompleter): Any? = when (kind) {
        0 -> {
            val executor = ExecutorProvider.direct()
            val future = target as ListenableFuture<*>
            // The wrapped future, the completer and the executor go to FutureUtils.propagate, and
            // the returned label embeds the future's toString.
            FutureUtils.propagate(false, future, completer, executor)
            "nonCancellationPropagating[$future]"
        }
        // The completer is stored on the target, and the label carries the future's hash code, so
        // different futures give different labels.
        1 -> (target as PendingFuture)
            .also { it.completer = completer }
            .let { future -> "SettableFuture hashCode: ${future.hashCode()}" }
        2 -> {
            (target as SurfaceOutput).closeCompleter = completer
            "SurfaceOutputImpl close future complete"
        }
        7 -> {
            (target as TextureViewRenderer).nextFrameCompleter.set(completer)
            "textureViewImpl_waitForNextFrame"
        }
        16 -> {
            val self = target as CaptureSession
            // The completer travels inside a runnable queued on the session's own executor, and
            // the label is returned no matter when that runnable runs.
            self.executor.execute(SwitchRunnable(27, self, completer))
            "updateSessionConfigAsync"
        }
        else -> (target as RepeatingRequestWaiter)
            .also { e -> e.completer = completer }
            .let { e -> "WaitForRepeatingRequestStart[$e]" }
    }

    /**
     * Kind 19 buffers the latest image, kind 23 counts it and passes the reader on, and any other
     * kind discards whatever image it acquires.
     */
    override fun onImageAvailable(reader: ImageQueue) {
        when (kind) {
            19 -> {
                val zsl = target as ZslControl
                try {
                    // A null result means no image was ready, and nothing is enqueued then.
                    val cameraRequest = reader.acquireLatestImage()
                    if (cameraRequest != null) {
                        zsl.imageBuffer.enqueue(cameraRequest)
                    }
                } catch (e: IllegalStateException) {
                    // The exception is logged and swallowed, so the callback returns normally and
                    // later images are still handled.
                    SharedUtils.logError(
                        "ZslControlImpl",
                        "Failed to acquire latest image IllegalStateException = ${e.message}",
                    )
                }
            }
            23 -> {
                val this_ = target as HeartbeatMode
                // The counter is bumped while holding the lock, but handleImage runs after the
                // lock is released.
                synchronized(this_.lock) { this_.imageCount += 1 }
                this_.handleImage(reader)
            }
            else -> {
                try {
                    val closeable = reader.acquireLatestImage()
                    if (closeable != null) {
                        // The main-thread check comes before logging and closing, so the discard
                        // is expected to happen on the main thread.
                        Threads.checkMainThread()
                        SharedUtils.logDebug("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $closeable")
                        (closeable as AutoCloseable).close()
                    } else {
                        CaptureException("Failed to acquire latest image", null)
                        Threads.checkMainThread()
                    }
                } catch (e: IllegalStateException) {
                    CaptureException("Failed to acquire latest image", e)
                    Threads.checkMainThread()
                }
            }
        }
    }

    /**
     * The argument is ignored, and the result is whatever pending future the FlashStore currently
     * holds.
     */
    override fun apply(o1: Any?): ListenableFuture<Void?> {
        val this_ = target as FlashStore
        @Suppress("UNCHECKED_CAST")
        return this_.pendingFuture as ListenableFuture<Void?>
    }

    override fun onRotationChanged(info: RotationInfo) {
        @Suppress("UNCHECKED_CAST")
        val watchers = target as Map<OutputSpec, OutputTarget>
        for ((displayState, state) in watchers) {
            var displayRotationEnum = info.rotationDegrees - displayState.rotationDegrees
            // For example, info 90 and spec 0 with mirroring gives -90, which the normalization
            // below turns into 270, while unmirrored info 90 and spec 270 gives -180, which
            // becomes 180.
            if (displayState.mirrored) {
                displayRotationEnum = -displayRotationEnum
            }
            // Normalize into [0, 360).
            val rem = (displayRotationEnum % 360 + 360) % 360
            // The rotation is always in 0..359 here, and -1 is passed as the second argument for
            // every output.
            state.updateRotation(rem, -1)
        }
    }

    /**
     * The target may be null because of the nullable cast, and ByteFormatter receives that value
     * unchanged.
     */
    override fun c(): String = "characteristic.setValue(${ByteFormatter.format(target as ByteArray?)})"

    /**
     * Pure delegation: the state change is passed straight to another observer held as the target.
     */
    override fun onStateChanged(current: ObservedState) {
        (target as StateObserver).onStateChanged(current)
    }

    fun unregister() {
        val callback = target as Function2<*, *, *>
        synchronized(ListenerRegistry.lock) {
            // Drop only the first registration of this callback.
            var removed = false
            // The list is rebuilt as a filtered copy under the lock, with matches found by ==. If
            // the callback is absent, the new list holds the same elements.
            ListenerRegistry.listeners = ListenerRegistry.listeners.filter {
                if (!removed && it == callback) {
                    removed = true
                    false
                } else {
                    true
                }
            }
        }
    }

    /**
     * The key is forwarded as-is to the compatibility wrapper.
     */
    fun getCharacteristic(key: CameraCharacteristics.Key<*>): Any? = (target as CharacteristicsCompat).get(key)

    override fun onActivityResult(o1: Any?) {
        when (kind) {
            4 -> {
                val this_ = target as LocationPermissionActivity
                @Suppress("UNCHECKED_CAST")
                val grants = o1 as Map<String, Boolean>
                // Either location grant is enough. A permission missing from the map counts as
                // denied, because null == true is false.
                val fine = grants["android.permission.ACCESS_FINE_LOCATION"] == true ||
                    grants["android.permission.ACCESS_COARSE_LOCATION"] == true
                (SharedUtils.cachedInstance as PendingResultImpl?)?.complete(fine)
                // The holder is cleared after completion, so a repeated callback finds null and
                // the safe call does nothing.
                SharedUtils.cachedInstance = null
                this_.finish()
            }
            5 -> {
                val activity = target as MicPermissionActivity
                // This launcher reports a single Boolean rather than a map of grants.
                val _granted = o1 as Boolean
                (RideUiState.pendingResult as PendingResultImpl?)?.complete(_granted)
                RideUiState.pendingResult = null
                activity.finish()
            }
            9 -> {
                @Suppress("UNCHECKED_CAST")
                val grants = o1 as Map<String, Boolean>
                // From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are needed, and earlier
                // versions skip that check. A location grant is required on every version.
                val scanOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    grants["android.permission.BLUETOOTH_SCAN"] == true &&
                        grants["android.permission.BLUETOOTH_CONNECT"] == true
                } else {
                    true
                }
                val locationOk = grants["android.permission.ACCESS_FINE_LOCATION"] == true ||
                    grants["android.permission.ACCESS_COARSE_LOCATION"] == true
                val this_ = target as BlePermissionActivity
                if (!scanOk || !locationOk) {
                    val required = BlePermissionActivity.requiredPermissions()
                    val missing = ArrayList<String>()
                    // Any required permission not granted, including one absent from the map, is
                    // collected as missing.
                    for (permission in required) {
                        if (grants[permission] != true) {
                            missing += permission
                        }
                    }
                    // Without any rationale to show, the denial is final and the app settings are offered.
                    val action = if (missing.any { this_.shouldShowRequestPermissionRationale(it) }) {
                        DeniedAction.STAY_ON_CURRENT_FLOW
                    } else {
                        DeniedAction.OPEN_APP_SETTINGS
                    }
                    when (action) {
                        DeniedAction.OPEN_APP_SETTINGS -> {
                            // This branch neither completes the pending permission result nor
                            // finishes the activity. The dialog gets two BlePermissionAction
                            // objects built on this activity with 0 and 1.
                            DialogFactory.show(this_, 2131689650, 2131689649, 2131689648, BlePermissionAction(this_, 0), BlePermissionAction(this_, 1), 8)
                        }
                        DeniedAction.STAY_ON_CURRENT_FLOW -> {
                            (ScanSession.permissionResult as PendingResultImpl?)?.complete(false)
                            this_.finish()
                        }
                    }
                } else {
                    (ScanSession.permissionResult as PendingResultImpl?)?.complete(true)
                    this_.finish()
                }
            }
            10 -> {
                val result = o1 as ResultData
                // Any result code other than RESULT_OK leaves the calibration activity open.
                if (result.resultCode == Activity.RESULT_OK) {
                    (target as CalibrationActivity).finish()
                }
            }
            11 -> {
                val activity = target as QrScanActivity
                val isGranted = o1 as Boolean
                if (isGranted) {
                    activity.startCamera()
                } else {
                    val session = ScanSession.INSTANCE
                    val error = IllegalStateException("camera permission denied")
                    // The QR result is completed with a failure while holding the session's
                    // monitor, and it is skipped when no result is pending.
                    synchronized(session) {
                        ScanSession.qrResult?.complete(FailureResult(false, error))
                    }
                    activity.finish()
                }
            }
            else -> {
                // The held value is treated as a one-argument function and receives the raw
                // activity result.
                @Suppress("UNCHECKED_CAST")
                ((target as ValueHolder).value as (Any?) -> Any?).invoke(o1)
            }
        }
    }

    /**
     * The task's outcome is never inspected, so the handle is closed on success, failure or
     * cancellation alike.
     */
    override fun onComplete(it: Task<Any?>) {
        (target as ImageHandle).close()
    }

    /**
     * The success value is forwarded unchanged to the target function.
     */
    override fun onSuccess(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        (target as (Any?) -> Any?).invoke(result)
    }
}
