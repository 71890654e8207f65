// Branches of DispatchTask that belong to libraries R8 merged into the same lambda group
// (CameraX surfaces, analysis and capture sessions, WorkManager, LiveData, fonts, audio focus,
// Room, activity back handling, profile installer, Nordic BLE requests), plus the QR-scan camera
// binding written against CameraX internals. Nothing in the app constructs these kinds, so this
// file stays out of the build (held-out.txt); DispatchTask keeps the app's kinds.
package app.tasks

import activity.BackDispatcher
import activity.HostActivity
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.AudioFocusRequest
import android.os.Looper
import android.util.ArrayMap
import android.util.Log
import android.util.LongSparseArray
import android.view.Surface
import androidx.camera.view.PreviewView
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.room.TransactionExecutor
import androidx.work.impl.workers.ConstraintTrackingWorker
import callbacks.ValueCallbackAdapter
import camera.AnalysisUseCase
import camera.CameraChoice
import camera.OutputEvent
import camera.PreviewCase
import camera.SurfaceDemand
import capture.CaptureBridge
import capture.CaptureHost
import com.amap.api.col._3nsl.l6
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.valvivio.novuto.ble.QrScanActivity
import compat.ContextHelper
import completion.FutureCompleter
import concurrent.CallbackFutures
import config.ConfigBuilder
import events.EventRelay
import fonts.FontCallback
import foreground.ForegroundTask
import functions.ValueConsumer
import futures.CallbackRunnable
import futures.ChainedFuture
import app.permission.FutureUtils
import futures.WrappedCallback
import logging.Logger
import media.AudioFocusOwner
import payload.DataPacket
import rendering.CallbackBundle
import rendering.FrameProcessor
import rendering.OutputRenderer
import rendering.SurfaceOutputLink
import rendering.SurfaceReleaser
import results.RetryResult
import scanner.CameraProviderHandle
import scanner.ScanAnalyzer
import scheduling.WorkScheduler
import session.CameraController
import session.IdResolver
import settable.CancelledMarker
import settable.SettableResult
import startup.AsyncHandlers
import startup.StartupTask
import streams.PreviewSurfaceHolder
import streams.StreamState
import streams.StreamStep
import support.LiveDataHolder
import support.WorkLauncher
import tracking.StateListener
import trackers.StateTracker
import work.ExecutorSource
import work.WorkRunner
import work.WorkToken
import java.util.ArrayList
import java.util.HashSet
import java.util.Random
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

/**
 * Runs one step chosen by kind on target with argument, casting both to the types that branch
 * expects, so a pair of the wrong types throws ClassCastException when the task runs, not when it
 * is built.
 */
class DispatchTaskLibraryParts(val kind: Int, val target: Any, val argument: Any) : Runnable {
    override fun run() {
        val target = target
        val argument = argument
        when (kind) {
            0 -> {
                val target = target as SurfaceHandle
                val argument = argument as String
                // Blocks this thread on terminationFuture; once it completes normally, the shared
                // used count is decremented and logged against the total, and the branch returns.
                try {
                    target.terminationFuture.get()
                    target.logCounts(
                        SurfaceHandle.USED_COUNT.decrementAndGet(),
                        SurfaceHandle.TOTAL_COUNT.get(),
                        "Surface terminated"
                    )
                    return
                } catch (e: Exception) {
                    // Any exception from the wait, including cancellation or an interrupt, is
                    // logged with argument as the stack trace text. It is then rethrown as an
                    // IllegalArgumentException built while holding target.lock, with closed and
                    // useCount in the message.
                    Logger.warn("DeferrableSurface", "Unexpected surface termination for $target\nStack Trace:\n$argument")
                    synchronized(target.lock) {
                        throw IllegalArgumentException(
                            java.lang.String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                target,
                                target.closed,
                                target.useCount
                            ), e
                        )
                    }
                }
            }

            1 -> {
                val target = target as LiveDataHolder
                val argument = argument as ObserverAdapter
                (target.liveData as androidx.lifecycle.H_2).removeObserver(argument)
                return
            }

            2 -> {
                val target = target as ObserverAdapter
                // A value that arrives after active was cleared is ignored entirely, leaving
                // started and flowFuture as they were.
                if (target.active.get()) {
                    val argument = argument as ValueBox
                    val observer = target.observer
                    val cameraState = argument.value as CameraState
                    // CLOSING, CLOSED, RELEASING and RELEASED go to the else branch. Of the other
                    // states, only OPENING, OPEN and PENDING_OPEN start the flow, and only while
                    // started is false, so repeated open states start it once per close.
                    if (cameraState != CameraState.CLOSING && cameraState != CameraState.CLOSED && cameraState != CameraState.RELEASING && cameraState != CameraState.RELEASED) {
                        if ((cameraState == CameraState.OPENING || cameraState == CameraState.OPEN || cameraState == CameraState.PENDING_OPEN) && !observer.started) {
                            observer.updateState(StreamState.IDLE)
                            val arrayList = ArrayList<Any>()
                            val camera = observer.camera as CameraSource
                            val bundle = CallbackBundle(observer, camera, arrayList, 1)
                            // Chains the bundle's callback future through StreamStep and then a
                            // SelectorFunction of kind 5; the result is stored on observer so the
                            // closing branch can cancel it.
                            val chain =
                                FutureUtils.transform(ChainedFuture.of(CallbackFutures.getFuture(bundle)), StreamStep(observer), ExecutorSource.direct())
                            val flow = FutureUtils.transform(chain, SelectorFunction(StreamStep(observer), 5), ExecutorSource.direct())
                            observer.flowFuture = flow
                            // l6 receives the same arrayList and camera as the bundle and is
                            // attached to flow through CallbackRunnable before started is set.
                            val listener = l6(observer, arrayList, camera, 3)
                            val executor = ExecutorSource.direct()
                            flow.addListener(CallbackRunnable(0, flow, listener), executor)
                            observer.started = true
                        }
                    } else {
                        // Closing states report IDLE every time, but only a started flow is torn
                        // down. started is cleared, and flowFuture is cancelled without
                        // interrupting and then dropped, so a later open state can start a fresh
                        // flow.
                        observer.updateState(StreamState.IDLE)
                        if (observer.started) {
                            observer.started = false
                            val f: Future<*>? = observer.flowFuture as Future<*>?
                            if (f != null) {
                                f.cancel(false)
                                observer.flowFuture = null
                            }
                        }
                    }
                }
                return
            }

            3 -> {
                val target = target as FontCallback
                val argument = argument as Typeface
                target.deliver(argument)
                return
            }

            4 -> {
                val target = target as WorkRunner
                val argument = argument as ListenableFuture<*>
                // Propagates cancellation: when the runner's resultFuture is in the cancelled
                // state, argument is cancelled with interruption allowed; any other state leaves
                // argument running.
                val state = target.resultFuture.state
                if (state is CancelledMarker) {
                    argument.cancel(true)
                }
                return
            }

            5 -> {
                val target = target as AudioFocusOwner
                val argument = argument as AudioFocusRequest
                target.audioManager.abandonAudioFocusRequest(argument)
                return
            }

            6 -> {
                val target = target as WorkScheduler
                val argument = argument as WorkToken
                (target.launcher as WorkLauncher).stopWork(argument, 3)
                return
            }

            7 -> {
                val target = target as FrameProcessor
                val argument = argument as SurfaceOutputLink
                val surface = argument.surface
                val executor = target.executor
                val listener = EventRelay(1, target, argument)
                val closePending: Boolean
                // The executor and callback are installed, and closePending is read, in one block
                // under argument.lock; requestClose is called only after the lock is released.
                synchronized(argument.lock) {
                    argument.callbackExecutor = executor
                    argument.callback = listener
                    closePending = argument.closePending
                }
                if (closePending) {
                    argument.requestClose()
                }
                val renderer = target.renderer
                renderer.ensureState(true)
                renderer.ensureThread()
                val map = renderer.outputs
                // An existing entry for the surface is kept and a new one starts as NO_OUTPUT; the
                // link is then recorded against its surface in outputSurfaces.
                if (!map.containsKey(surface)) {
                    map[surface] = OutputRenderer.NO_OUTPUT
                }
                target.outputSurfaces[argument] = surface
                return
            }

            8 -> {
                val target = target as FrameProcessor
                val argument = argument as SurfaceDemand
                target.inputCount++
                val renderer = target.renderer
                renderer.ensureState(true)
                renderer.ensureThread()
                // The texture wraps the renderer's texture name only after ensureState and
                // ensureThread. Its buffers are sized to the demand, e.g. a 1280×720 resolution
                // gives 1280×720 buffers unless the producer sets another size.
                val surfaceTexture = SurfaceTexture(renderer.textureName)
                surfaceTexture.setDefaultBufferSize(argument.resolution.width, argument.resolution.height)
                val surface = Surface(surfaceTexture)
                val releaser = SurfaceReleaser(target, surfaceTexture, surface)
                // The surface goes to the demand together with the releaser; only then are frame
                // callbacks routed to target on target.handler.
                argument.provide(surface, target.executor, releaser)
                surfaceTexture.setOnFrameAvailableListener(target, target.handler)
                return
            }

            9 -> {
                val target = target as SurfaceOutputLink
                ((argument as AtomicReference<*>).get() as ValueConsumer).accept(OutputEvent(target))
                return
            }

            10 -> {
                val target = target as List<StateListener>
                val argument = argument as StateTracker
                // currentState is read again for each listener, so listeners late in the list can
                // get a newer state if it changes during the loop.
                for (listener in target) {
                    listener.onStateChanged(argument.currentState)
                }
                return
            }

            11 -> {
                ((target as SelectorFunction).target as PreviewView).k.onSurfaceRequested(argument as SurfaceDemand)
                return
            }

            12 -> {
                val target = target as PreviewSurfaceHolder
                val argument = argument as SurfaceDemand
                val demand = target.currentDemand
                // This is an identity check: only the demand this holder is still tracking clears
                // currentDemand and currentSize, so a finished older demand leaves a newer one in
                // place.
                if (demand != null && demand === argument) {
                    target.currentDemand = null
                    target.currentSize = null
                }
                // The pending callback fires at most once, and it is cleared after firing whether
                // or not the demand matched.
                val callback = target.pendingCallback
                if (callback != null) {
                    callback.fire()
                    target.pendingCallback = null
                    return
                }
                return
            }

            13 -> {
                val target = target as ForegroundTask
                val argument = argument as SettableResult
                val state = target.future.state
                // Unless the task's future was cancelled, argument follows the future returned by
                // source.fetch(); a cancelled task cancels argument instead, with interruption
                // allowed.
                if (state !is CancelledMarker) {
                    argument.setFuture(target.source.fetch())
                } else {
                    argument.cancel(true)
                }
                return
            }

            14 -> {
                val target = target as ConstraintTrackingWorker
                val argument = argument as ListenableFuture<*>
                // Under target.f, when target.g is true, h is set to a RetryResult and argument is
                // ignored; otherwise h follows argument.
                synchronized(target.f) {
                    if (target.g) {
                        target.h.set(RetryResult())
                    } else {
                        target.h.setFuture(argument)
                    }
                }
                return
            }

            15 -> {
                CaptureBridge.applyResponses(target as CaptureHost, argument as LongSparseArray<*>)
                return
            }

            17 -> {
                val target = target as QrScanActivity
                val argument = argument as ListenableFuture<*>
                // A finishing activity gets no binding. Otherwise argument.get() blocks until the
                // provider future completes, and throws if that future failed.
                if (!target.isFinishing) {
                    val provider = argument.get() as CameraProviderHandle
                    target.cameraProvider = provider
                    val client = BarcodeScanning.getClient(
                        BarcodeScannerOptions.Builder().setBarcodeFormats(0x100).build()
                    )
                    // Analysis settings come from a ConfigBuilder of kind 4 with MODE_KEY set to
                    // 0, and they are validated before the use case is made.
                    val analysisBuilder = ConfigBuilder(4)
                    analysisBuilder.options.insert(AnalysisSettings.MODE_KEY, 0)
                    val analysisSettings = AnalysisSettings(ConfigSnapshot.from(analysisBuilder.options))
                    ConfigValidator.validate(analysisSettings)
                    val analysis = AnalysisUseCase(analysisSettings)
                    val mainExecutor: Executor = ContextHelper.getMainExecutor(target)
                    val analyzer = ScanAnalyzer(2, client, target)
                    // The worker gets a WrappedCallback around the analyzer and the main executor
                    // under its own lock, nested inside analyzerLock. notifyActive runs only when
                    // no analyzer was set before, so a later assignment does not call it again.
                    synchronized(analysis.analyzerLock) {
                        val worker = analysis.worker
                        val wrapped = WrappedCallback(analyzer, 0x16)
                        synchronized(worker.lock) {
                            worker.analyzer = wrapped
                            worker.executor = mainExecutor
                        }
                        if (analysis.analyzer == null) {
                            analysis.notifyActive()
                        }
                        analysis.analyzer = analyzer
                    }
                    // The preview uses a default ConfigBuilder of kind 6 and takes its surface
                    // from previewView.
                    val previewBuilder = ConfigBuilder(6)
                    val previewSettings = PreviewSettings(ConfigSnapshot.from(previewBuilder.options))
                    ConfigValidator.validate(previewSettings)
                    val preview = PreviewCase(previewSettings)
                    preview.providerExecutor = PreviewCase.DEFAULT_EXECUTOR
                    preview.setProvider(target.previewView.surfaceProvider)
                    // Unbinding every use case first means only this preview and analysis stay
                    // bound, on the primary camera, for the activity's lifecycle.
                    provider.unbindAll()
                    provider.bindToLifecycle(target, CameraChoice.PRIMARY, preview, analysis)
                    return
                }
                return
            }

            18 -> {
                val target = target as Runnable
                val argument = argument as TransactionExecutor
                TransactionExecutor.a(target, argument)
                return
            }

            19 -> {
                val target = target as HostActivity
                val argument = argument as BackDispatcher
                HostActivity.`access$addObserverForBackInvoker`(target, argument)
                return
            }

            23 -> {
                target as ProfileInstallerInitializer
                val argument = argument as Context
                // Schedules a StartupTask on the main looper after 5000 plus nextInt(1000) ms,
                // i.e. 5000 to 5999 ms; max(1000, 1) is always 1000.
                AsyncHandlers.create(Looper.getMainLooper()).postDelayed(
                    StartupTask(argument, 0),
                    (Random().nextInt(max(1000, 1)) + 5000).toLong()
                )
                return
            }

            24 -> {
                val target = target as no.nordicsemi.android.ble.y_2
                val argument = argument as BluetoothDevice
                // o is cleared first, and when m is set nothing else runs.
                target.o = null
                if (!target.m) {
                    val manager = target.a as no.nordicsemi.android.ble.a_2
                    // b is called with the device and -5 on the manager's current B when it is a
                    // y_2, then on target. target.c picks the next call: 2 clears manager.A and
                    // calls T, and 3 calls K. Any other value calls c0 with true when B, read
                    // again at that point, is null or has m set.
                    val current = manager.B
                    if (current is no.nordicsemi.android.ble.y_2) {
                        current.b(argument, -5)
                    }
                    target.b(argument, -5)
                    val state = target.c
                    if (state == 2) {
                        manager.A = null
                        manager.T()
                    } else if (state == 3) {
                        manager.K()
                    } else {
                        val request = manager.B
                        manager.c0(request == null || request.m)
                    }
                }
                return
            }

            25 -> {
                val target = target as no.nordicsemi.android.ble.B_2
                val argument = argument as BluetoothDevice
                // Only when q is set, a DataPacket built from r is stored in the callback's
                // holder; any Throwable, including a failed cast of q, is logged and not rethrown.
                val w = target.q
                if (w != null) {
                    try {
                        val callback = w as ValueCallbackAdapter
                        val packet = DataPacket(target.r)
                        callback.holder.value = packet
                    } catch (th: Throwable) {
                        Log.e("w", "Exception in Value callback", th)
                    }
                }
                return
            }

            26 -> {
                val target = target as CameraController
                val argument = argument as SessionCallback
                // The callback is removed from both the registry's members set and its index map,
                // so neither keeps it.
                val registry = target.registry
                (registry.members as HashSet<Any>).remove(argument)
                (registry.index as ArrayMap<Any, Any>).remove(argument)
                return
            }

            27 -> {
                val target = target as CameraController
                val argument = argument as FutureCompleter
                // Takes the next id from target, then hands the IdResolver future's outcome to
                // argument through FutureUtils.propagate.
                val id = target.nextId()
                FutureUtils.propagate(true, CallbackFutures.getFuture(IdResolver(target, id)), argument, ExecutorSource.direct())
                return
            }

            28 -> {
                val target = target as SessionCallback
                val argument = argument as SessionEvent
                target.handleEvent(argument)
                return
            }

            else -> {
                // Every kind without its own branch, such as 16 and 20 to 22, lands here and needs
                // a SessionCallback target and a Q_2 argument.
                val target = target as SessionCallback
                val argument = argument as com.amap.api.col._3nsl.Q_2
                target.handleResult(argument)
                return
            }
        }
    }
}
