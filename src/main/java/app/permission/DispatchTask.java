/*
 * Runs one of many small deferred actions, chosen by the integer kind given at construction, with
 * two untyped slots, target and args, holding whatever that action needs. Each case of run casts
 * those slots to its own types and then does one of several jobs: completing or failing futures,
 * chaining work steps, logging worker results, scheduling work specs, delivering callbacks,
 * starting animations, calling map engine and overlay methods, updating menus, resuming
 * continuations, or applying a finished list diff. Kind 24 hands off to BackgroundThread, which
 * walks a DiffResult backwards and reports removals, insertions, moves and changes to a list
 * update callback. The default kind drains a BoundedDispatcher queue, reusing this same object for
 * each task it runs.
 */
package app.permission;

import runnables.DismissClickListener;

import work.FlashStore;
import work.ForegroundInfo;
import work.ForegroundNotifier;
import work.Logger;

import workimpl.WorkProcessor;
import workimpl.WorkerTask;

import viewcompat.FeedbackCoroutine;
import viewcompat.ViewUtils;

import workutils.CalibratingActivityCompanion;
import workutils.DismissListener;
import workutils.ForegroundUpdate;
import workutils.RideUiState;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.q0_2;
import androidx.work.Worker;

import com.amap.api.col._3nsl.C5;
import com.amap.api.col._3nsl.H0_2;
import com.amap.api.col._3nsl.O4_2;
import com.amap.api.col._3nsl.U0_2;
import com.amap.api.col._3nsl.a1_2;
import com.amap.api.col._3nsl.a7;
import com.amap.api.col._3nsl.k5;
import com.amap.api.col._3nsl.l5;
import com.amap.api.col._3nsl.m3_2;
import com.amap.api.col._3nsl.m6;
import com.amap.api.col._3nsl.m7;
import com.amap.api.col._3nsl.n6;
import com.amap.api.col._3nsl.o1_2;
import com.amap.api.col._3nsl.o5;
import com.amap.api.col._3nsl.p4_2;
import com.amap.api.col._3nsl.r4_2;
import com.amap.api.col._3nsl.v_2;
import com.amap.api.navi.AMapNaviIndependentRouteListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.autonavi.base.ae.gmap.GLMapEngine;
import com.autonavi.base.ae.gmap.gloverlay.BaseMapOverlay;
import com.autonavi.base.ae.gmap.gloverlay.CrossVectorOverlay;
import com.autonavi.base.ae.gmap.gloverlay.GLOverlayBundle;
import com.autonavi.base.ae.gmap.gloverlay.RouteOverlayInner;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;
import com.autonavi.base.amap.mapcore.MapConfig;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import diff.DebugLogger;
import diff.DiffResult;
import diff.ListDiffer;
import diff.ListStorage;
import diff.PostponedUpdate;
import diff.Snake;

import adapters.ItemCallback;

import coroutines.CalibrationViewModel;
import coroutines.CancellableContinuation;
import coroutines.CoroutineBuilders;
import coroutines.CoroutineDispatcher;

import callbacks.ValueCallback;
import completer.ResultCallback;
import constraintwork.ConstraintJobs;
import continuations.EmptyContext;
import continuations.PendingContinuation;
import dispatchers.BoundedDispatcher;
import dispatchers.DispatchHelper;
import fonts.EventLog;
import foreground.CacheTask;
import app.support.SharedUtils;
import app.tasks.SessionHolder;
import menu.MenuCallback;
import menu.MenuModel;
import menuwidget.MenuPresenter;
import menuwidget.OverflowPopup;
import app.ui.util.ComposeViewUtils;
import scheduling.WorkScheduler;
import settable.FailureResult;
import settable.ResultFuture;
import workmodel.RouteCallbackHolder;
import app.camera.state.WorkSpec;

/**
 * Any kind not matched by a case, including negative ones, falls to the queue-draining default
 * branch, so the kind must agree with what the two slots hold or the casts throw
 * ClassCastException.
 */
public final class DispatchTask implements Runnable {

    /** The type of runnable to execute. */
    public final int kind;
    /**
     * Not final because the default branch stores each next queued task here, so one instance can
     * run a chain of tasks.
     */
    public Object target;
    /**
     * Its type depends on kind; for most cases it is the owning object whose fields the action
     * reads or writes.
     */
    public final Object args;


    /**
     * Stores the second argument as target and the third as args.
     */
    public DispatchTask(int aKind, Object aTarget, Object args2) {
        kind = aKind;
        target = aTarget;
        args = args2;
    }

    /**
     * The second argument becomes args and the third target, the reverse of the three-argument
     * constructor.
     */
    public DispatchTask(int aKind, Object args2, Object aTarget, boolean b) {
        kind = aKind;
        args = args2;
        target = aTarget;
    }

    /**
     * Fixes kind to 8, so run prepares the view and then starts the animator.
     */
    public DispatchTask(View view, FeedbackCoroutine coroutine, H0_2 listener, ValueAnimator valueAnimator) {
        kind = 8;
        target = view;
        args = valueAnimator;
    }

    /** Runs the queued task and then lets the serial queue schedule the next one, even on failure. */
    private void runAndScheduleNext() {
        // Used by kind 10: whatever the wrapped runnable does, the listener in target always gets
        // scheduleNext, so a serial queue is never left stalled.
        try {
            ((Runnable) args).run();
        } catch (Throwable e) {
            // The owner's lock is taken only around scheduleNext, never around the task itself, so
            // a slow task does not block other threads that enqueue.
            synchronized (((DismissListener) target).lock) {
                ((DismissListener) target).scheduleNext();
            }
            // The failure is rethrown only after the next task is scheduled, so the caller still
            // sees it.
            throw e;
        }
        synchronized (((DismissListener) target).lock) {
            ((DismissListener) target).scheduleNext();
        }
    }

    @Override
    public final void run() {
        // Each case reads target and args with its own casts.
        switch (kind) {
            case 0 -> {
                // Kind 0: target is a future that must already be done; its outcome is passed to
                // args as onSuccess or setFailure.
                LocationState LocationState = (LocationState) args;
                Object result;
                try {
                    // getDone throws if the future is not done yet, and that RuntimeException is
                    // also routed to setFailure below.
                    result = FutureUtils.getDone((Future<Object>) target);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // An ExecutionException is unwrapped to its cause when there is one, so the
                    // callback sees the task's own error.
                    if (cause == null) {
                        LocationState.setFailure(e);
                        return;
                    } else {
                        LocationState.setFailure(cause);
                        return;
                    }
                } catch (RuntimeException | Error e) {
                    LocationState.setFailure(e);
                    return;
                }
                // Reached only when no exception was caught, so the callback gets exactly one of
                // success or failure.
                LocationState.onSuccess(result);
            }
            case 1 -> {
                try {
                    // Kind 1: copies the outcome of the target future into the completer of args,
                    // cancels args if the source was cancelled, and in every case clears
                    // pendingFuture in the finally block.
                    CompleterFuture LocationSearchClient = (TransformListener) args;
                    Object result = FutureUtils.getUninterruptibly((ListenableFuture<Object>) target);
                    ResultCallback ResultCallback = LocationSearchClient.completer;
                    // The completer may be null, and then the result is dropped without error.
                    if (ResultCallback != null) {
                        ResultCallback.set(result);
                    }
                } catch (CancellationException cancellationException) {
                    ((TransformListener) args).cancel(false);
                } catch (ExecutionException executionException) {
                    // An ExecutionException is unwrapped to its cause before being handed to the
                    // completer.
                    CompleterFuture LocationSearchClient = (TransformListener) args;
                    Throwable cause = executionException.getCause();
                    ResultCallback ResultCallback = LocationSearchClient.completer;
                    if (ResultCallback != null) {
                        ResultCallback.setException(cause);
                    }
                } finally {
                    ((TransformListener) args).pendingFuture = null;
                }
            }
            case 2 -> {
                try {
                    ((Worker) args).getClass();

                    // Kind 2 always ends by failing the target future with this
                    // IllegalStateException; the getClass call only makes a null Worker throw
                    // first, and that error is caught the same way.
                    throw new IllegalStateException("Expedited WorkRequests require a Worker to provide an implementation for \n `getForegroundInfo()`");
                } catch (Throwable t) {
                    ((ResultFuture) target).setException(t);
                }
            }
            case 3 -> {
                // Kind 3: skipped when the worker task's result future has already failed, so work
                // is not started on a failed or cancelled run.
                if (!(((WorkerTask) args).resultFuture.value instanceof FailureResult)) {
                    try {
                        ((ListenableFuture<?>) target).get();
                        Logger.get().debug(WorkerTask.TAG, "Starting work for " + ((WorkerTask) args).workSpec.workerClassName);

                        WorkerTask task = (WorkerTask) args;
                        // Once the target future has completed, the result future follows the
                        // future from startWork; any error from get or startWork fails it.
                        task.resultFuture.setFuture(task.worker.startWork());
                    } catch (Throwable t) {
                        ((WorkerTask) args).resultFuture.setException(t);
                    }
                }
            }
            case 4 -> {
                // Kind 4: target is a description used in log messages and args is the worker task
                // whose result future is read after completion.
                String workDescription = (String) target;
                WorkerTask task = (WorkerTask) args;
                try {
                    FlashStore FlashStore = (FlashStore) task.resultFuture.get();
                    // A null result is only logged as an error; task.result then keeps whatever
                    // value it had before.
                    if (FlashStore == null) {
                        Logger.get().error(WorkerTask.TAG, task.workSpec.workerClassName + " returned a null result. Treating it as a failure.");
                    } else {
                        Logger.get().debug(WorkerTask.TAG, task.workSpec.workerClassName + " returned a " + FlashStore + ".");
                        task.result = FlashStore;
                    }
                } catch (CancellationException e) {
                    Logger logger = Logger.get();
                    // Cancellation is logged at info level only when the logger's minimum level
                    // allows it, and is not treated as an error.
                    String message = workDescription + " was cancelled";
                    // 4 is android.util.Log.INFO
                    if (logger.minimumLevel <= 4) {
                        Log.i(WorkerTask.TAG, message, e);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    Logger.get().errorWithThrowable(WorkerTask.TAG, workDescription + " failed because it threw an exception/error", e);
                } finally {
                    // Runs on success, null, cancellation and failure alike, so the task is always
                    // told the work has finished.
                    task.onWorkFinished();
                }
            }
            case 5 -> {
                // Kind 5: logs the spec's id and passes the spec in target to the scheduler held
                // by args.
                WorkSpec workSpec = (WorkSpec) target;

                Logger.get().debug(WorkScheduler.TAG, "Scheduling work " + workSpec.id);
                ((WorkScheduler) args).scheduler.schedule(workSpec);
            }
            case 6 -> {
                EventLog eventLog = (EventLog)
                        ((SessionHolder) target).callback;
                // Kind 6: the loaded Typeface in args is delivered only when the holder currently
                // has a callback.
                if (eventLog != null) {
                    eventLog.onFontLoaded((Typeface) args);
                }
            }
            case 7 -> {
                // Kind 7: passes args unchanged to the callback in target.
                ValueCallback ValueCallback = (ValueCallback) target;
                ValueCallback.onResult(args);
            }
            case 8 -> {
                View view = (View) target;
                ValueAnimator va = (ValueAnimator) args;

                // The view is prepared before the animator starts, so the first animation frame
                // applies to a ready view.
                ViewUtils.prepareView(view);
                va.start();
            }
            case 9 -> {
                // Kind 9: target is a work id; if a worker for it exists and its spec has
                // constraints, the spec is tracked and a constraint listener job is stored for it.
                CacheTask task = (CacheTask) args;
                WorkProcessor manager = task.workManager.processor;
                String workId = (String) target;
                WorkSpec workSpec = null;
                // The spec is read under the processor's lock, and that lock is released before
                // the task's lock is taken, so the two locks are never held together.
                synchronized (manager.lock) {
                    WorkerTask wrapper = manager.findWorker(workId);
                    if (wrapper != null) {
                        workSpec = wrapper.workSpec;
                    }
                }
                if (workSpec != null && workSpec.hasConstraints()) {

                    synchronized (task.lock) {
                        // Spec and job are stored under the same generational id, inside one lock,
                        // so the two maps stay in step.
                        task.workSpecs.put(SharedUtils.generationalId(workSpec), workSpec);

                        CalibrationViewModel CalibrationViewModel = ConstraintJobs.listen(task.constraintsTracker, workSpec, task.taskExecutor.dispatcher, task);
                        task.jobs.put(SharedUtils.generationalId(workSpec), CalibrationViewModel);
                    }
                }
            }
            // Kind 10: runs the queued runnable in args and always schedules the next one.
            case 10 -> runAndScheduleNext();
            case 11 -> {
                RideUiState RideUiState = (RideUiState) args;
                // Kind 11: does nothing when the ride state's future has already failed.
                if (!(RideUiState.future.value instanceof FailureResult)) {
                    try {
                        ForegroundInfo foregroundInfo =
                                (ForegroundInfo) ((ResultFuture) target).get();
                        // A null ForegroundInfo throws here, and the catch below turns that into a
                        // failure of the state's future.
                        if (foregroundInfo == null) {
                            String message =
                                    "Worker was marked important ("
                                            + RideUiState.workSpec.workerClassName
                                            + ") but did not provide ForegroundInfo";
                            throw new IllegalStateException(message);
                        }
                        Logger.get().debug(RideUiState.TAG, "Updating notification for " + RideUiState.workSpec.workerClassName);
                        ResultFuture resultFuture = RideUiState.future;
                        ForegroundNotifier ForegroundNotifier = RideUiState.foregroundUpdater;
                        Context context = RideUiState.context;
                        UUID uUID = RideUiState.worker.params.id;
                        CalibratingActivityCompanion CalibratingActivityCompanion = (CalibratingActivityCompanion) ForegroundNotifier;
                        CalibratingActivityCompanion.getClass();
                        // A fresh future tracks the notification update, which runs on the
                        // companion's task executor; the state's future is then set to follow it,
                        // so it completes when the update does.
                        ResultFuture updateFuture = new ResultFuture();
                        ForegroundUpdate foregroundUpdate = new ForegroundUpdate(CalibratingActivityCompanion, updateFuture, uUID, foregroundInfo, context);
                        CalibratingActivityCompanion.taskExecutor.execute(foregroundUpdate);
                        resultFuture.setFuture(updateFuture);
                    } catch (Throwable t) {
                        ((RideUiState) args).future.setException(t);
                    }
                }
            }
            case 12 -> {
                // Kind 12: reports the route result in target as a failed independent calculation,
                // only when a listener is registered.
                AMapNaviIndependentRouteListener AMapNaviIndependentRouteListener = (AMapNaviIndependentRouteListener) ((RouteCallbackHolder) args).listener;
                if (AMapNaviIndependentRouteListener != null) {
                    AMapNaviIndependentRouteListener.onIndependentCalculateFail((AMapCalcRouteResult) target);
                }
            }
            case 13 -> {
                r4_2 mapView = (r4_2) args;
                // Kind 13: acts only while mapView.p is false; errors from setIndoorBuildingInfo
                // are printed, and the floor view in target is hidden either way.
                if (!mapView.p) {
                    try {
                        v_2 buildingInfo = mapView.t;
                        if (buildingInfo != null) {
                            mapView.setIndoorBuildingInfo(buildingInfo);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    U0_2 floorView = (U0_2) target;
                    floorView.setVisibility(View.GONE);
                }
            }
            case 14 -> {
                try {
                    r4_2 mapView = (r4_2) args;
                    // Kind 14: passes the byte array in target and mapView.n to the engine; any
                    // Throwable, including a null engine, is printed and not rethrown.
                    mapView.U.setTrafficStyleWithTextureData(mapView.n, (byte[]) target);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            case 15 -> {
                r4_2 mapView = (r4_2) args;
                // Kinds 15 to 17 do nothing when either the engine or its overlay bundle for
                // mapView.n is null.
                GLMapEngine engine = mapView.U;
                if (engine != null) {
                    GLOverlayBundle gLOverlayBundle = engine.getOverlayBundle(mapView.n);
                    if (gLOverlayBundle != null) {
                        gLOverlayBundle.addOverlay(
                                            (CrossVectorOverlay) target);
                    }
                }
            }
            case 16 -> {
                r4_2 mapView = (r4_2) args;
                GLMapEngine engine = mapView.U;
                if (engine != null) {
                    GLOverlayBundle gLOverlayBundle2 = engine.getOverlayBundle(mapView.n);
                    if (gLOverlayBundle2 != null) {
                        gLOverlayBundle2.addOverlay(
                                            (RouteOverlayInner) target);
                    }
                }
            }
            case 17 -> {
                r4_2 mapView = (r4_2) args;
                GLMapEngine engine = mapView.U;
                if (engine != null) {
                    GLOverlayBundle gLOverlayBundle3 = engine.getOverlayBundle(mapView.n);
                    if (gLOverlayBundle3 != null) {
                        // Kind 17 removes the overlay in target; kinds 15 and 16 add a cross or
                        // route overlay.
                        gLOverlayBundle3.removeOverlay(
                                            (BaseMapOverlay) target);
                    }
                }
            }
            case 18 -> {
                // Kind 18: forwards the event's x and y to the engine as a single tap; failures
                // are printed.
                MotionEvent motionEvent = (MotionEvent) target;
                try {
                    ((r4_2) args).U.addGestureSingleTapMessage(motionEvent.getX(), motionEvent.getY());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            case 19 -> {
                p4_2 GLMapContainer = (p4_2) args;
                a1_2 floorSelector = (a1_2) target;
                try {
                    // Kind 19: loads the floor names, then scrolls the selector to the active
                    // floor and makes it visible.
                    floorSelector.b(GLMapContainer.a.t.floor_names);
                    String activeFloorName = GLMapContainer.a.t.activeFloorName;
                    ArrayList floorNames = floorSelector.d;
                    if (floorNames != null && floorNames.size() != 0) {
                        int indexOf = floorSelector.d.indexOf(activeFloorName);
                        int size = floorSelector.d.size();
                        int visibleOffset = floorSelector.j;
                        // floors are listed top-down, so the selection index is mirrored
                        int scrollIndex = size - visibleOffset - 1 - indexOf;
                        // Example: with 5 floors, j of 1 and the active floor at index 1,
                        // scrollIndex is 5 - 1 - 1 - 1 = 2 and l becomes 3; a floor missing from
                        // the list gives indexOf of -1 and scrollIndex of size - j.
                        floorSelector.l = visibleOffset + scrollIndex;
                        // The scroll is posted to the view, so it runs on a later pass of the
                        // view's message queue.
                        floorSelector.post(new DismissClickListener(floorSelector, scrollIndex, 4));
                    }
                    // Shown only after the floor list has been updated.
                    if (floorSelector.getVisibility() != View.VISIBLE) {
                        floorSelector.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            case 20 -> {
                // Kind 20: the lock on the n6 class lets only one such record be built and handed
                // off at a time.
                synchronized (n6.class) {
                    String hex_MD5 = null;
                    try {
                        // The details string in target is turned into bytes and fed to a
                        // MessageDigest whose algorithm name comes from O4_2.n.
                        byte[] detailBytes = O4_2.i((String) target);
                        String n = O4_2.n("ETUQ1");
                        byte[] bytes;
                        try {
                            // If the digest cannot be created or computed, the error is logged and
                            // bytes stays null.
                            MessageDigest instance = MessageDigest.getInstance(n);
                            instance.update(detailBytes);
                            bytes = instance.digest();
                        } catch (Throwable e) {
                            k5.a(e, "MD5", "gmb");
                            bytes = null;
                        }
                        try {
                            // A failed conversion is logged and hex_MD5 stays null, and the null
                            // value is still passed on below.
                            hex_MD5 = O4_2.s(bytes);
                        } catch (Throwable e) {
                            k5.a(e, "ut", "h2s");
                        }
                        m6 config = m3_2.a();
                        Context context = (Context) args;
                        Vector vector = l5.b;
                        // Fills config for the context in args using fixed arguments.
                        m3_2.g(context, config, "j", 50, 102400, "10");
                        // config.e gets a default only when it is null, so an existing value is
                        // kept.
                        if (config.e == null) {
                            config.e = new C5(new C5(new C5(3), 4), 2);
                        }
                        // The record is the details string prefixed by a timestamp in the pattern
                        // yyyyMMdd HH:mm:ss, converted to bytes and passed with the hex digest and
                        // config.
                        o1_2.o(hex_MD5, O4_2.i(" \"timestamp\":\"" + O4_2.a(System.currentTimeMillis(), "yyyyMMdd HH:mm:ss") + "\",\"details\":" + ((String) target)), config);
                    } catch (Throwable e) {
                        // Any other failure in this case is logged through o5.i and not rethrown.
                        o5.i("mam", "ap", e);
                    }
                }
            }
            case 21 -> {
                // Kind 21: does nothing when the delegate or its map config is null.
                IAMapDelegate aMapDelegate = (IAMapDelegate) target;
                if ((aMapDelegate != null) && (aMapDelegate.getMapConfig() != null)) {
                    MapConfig mapConfig = aMapDelegate.getMapConfig();
                    // The auth flag is cleared before the pro-function check, for every config
                    // that reaches here.
                    mapConfig.setProFunctionAuthEnable(false);
                    if (mapConfig.isUseProFunction()) {
                        aMapDelegate.setMapCustomEnable(mapConfig.isCustomStyleEnable(), true);
                        aMapDelegate.reloadMapCustomStyle();

                        // The context is held weakly, so it may already be gone, and then the key
                        // line is skipped.
                        WeakReference weakReference = (WeakReference) ((m7) args).g;
                        Context context2 = weakReference != null ? (Context) weakReference.get() : null;
                        if (context2 != null) {
                            // Passes a string of "key:" followed by the value a7.z returns for the
                            // context.
                            n6.e("key:" + a7.z(context2));
                        }
                    }
                }
            }
            // Kind 22: resumes the intercepted continuation in target with a failure built from
            // the Throwable in args.
            case 22 -> SharedUtils.intercepted((PendingContinuation) target).resumeWith(ComposeViewUtils.createFailure((Throwable) args));
            case 23 -> {
                // Kind 23: first tells the menu callback about a mode change, then opens the
                // overflow popup in target if the menu view is attached.
                MenuPresenter presenter = (MenuPresenter) args;
                MenuModel menu = presenter.menu;
                if (menu != null) {
                    MenuCallback callback = menu.callback;
                    if (callback != null) {
                        callback.changeMenuMode(menu);
                    }
                }
                View view2 = presenter.menuView;
                // A null window token means the menu view is not attached to a window, and then no
                // popup is shown.
                if (view2 != null && view2.getWindowToken() != null) {
                    OverflowPopup popup = (OverflowPopup) target;
                    if (!popup.isShowing()) {
                        // A popup that is not yet showing is shown, and recorded, only when it has
                        // an anchor view.
                        if (popup.anchorView != null) {
                            popup.show(0, 0, false, false);
                            presenter.overflowPopup = popup;
                        }
                    } else {
                        // A popup that is already showing is recorded without being shown again.
                        presenter.overflowPopup = popup;
                    }
                }
                // Cleared on every path, so the presenter knows this open request has been
                // handled.
                presenter.postedOpenRunnable = null;

            }
            // Kind 24: args holds the list-submission record and target the computed DiffResult.
            case 24 -> BackgroundThread((q0_2) args);
            // Kind 25: dispatches the continuation in args on the dispatcher in target.
            case 25 -> ((CancellableContinuation) args).dispatch((CoroutineDispatcher) target);
            default -> {
                // Drains the bounded dispatcher's queue; after 16 tasks it yields back to the
                // underlying dispatcher if that one wants to dispatch again.
                int dispatched = 0;
                // The outer try sees only what escapes the loop, since each task's own errors are
                // caught inside it.
                try {
                    while (true) {
                        try {
                            ((Runnable) target).run();
                        } catch (Throwable e) {
                            // A failing task is reported to the coroutine exception handler and
                            // draining continues with the next task.
                            CoroutineBuilders.handleException(EmptyContext.INSTANCE, e);
                        }
                        // An empty queue ends this worker's run.
                        Runnable runnable = ((BoundedDispatcher) args).nextTask();
                        if (runnable == null) {
                            return;
                        }
                        // The next task is stored in target, so the loop and any re-dispatch of
                        // this object run it.
                        target = runnable;
                        // Example: after the 16th task the base dispatcher is asked whether to
                        // dispatch again; if it says no, the loop keeps draining without resetting
                        // the count, so the question is asked again after each later task.
                        if (++dispatched >= 16) {
                            BoundedDispatcher dispatcher = (BoundedDispatcher) args;
                            if (DispatchHelper.isDispatchNeeded(dispatcher.baseDispatcher, dispatcher)) {
                                BoundedDispatcher sameDispatcher = (BoundedDispatcher) args;
                                // This same object, holding the next task, is handed back to the
                                // base dispatcher, and the worker stays counted as running.
                                DispatchHelper.dispatch(sameDispatcher.baseDispatcher, sameDispatcher, this);
                                return;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Only an error that escapes the loop lowers the running-worker count, under
                    // the allocation lock, before it is rethrown.
                    BoundedDispatcher dispatcher = (BoundedDispatcher) args;
                    synchronized (dispatcher.workerAllocationLock) {
                        BoundedDispatcher.RUNNING_WORKERS.decrementAndGet(dispatcher);
                    }
                    throw e;
                }
            }
        }
    }

    /** Applies a finished diff to the list, unless a newer list was submitted in the meantime. */
    private void BackgroundThread(q0_2 transition) {
        // Kind 24's work: runs with transition as args and the DiffResult as target.
        ListDiffer differ = (ListDiffer) transition.f;
        // A later submission raises maxScheduledGeneration, and a stale diff whose generation no
        // longer matches is dropped without touching the list.
        if (differ.maxScheduledGeneration != transition.b) {
            return;
        }

        List list = transition.d;
        // The new list and its read-only view are set before any update is dispatched, so
        // callbacks see the new contents.
        differ.list = list;
        differ.readOnlyList = Collections.unmodifiableList(list);
        DiffResult diffResult = (DiffResult) target;
        diffResult.getClass();
        ListStorage dataStore = differ.updateCallback;
        // An existing DebugLogger is used as is, otherwise the callback is wrapped in one;
        // dispatchLastEvent is called on it at the end.
        DebugLogger listUpdateCallback = dataStore instanceof DebugLogger ? (DebugLogger) dataStore : new DebugLogger((ItemCallback) dataStore);
        // Holds moves whose other end has not been reached yet.
        ArrayDeque arrayDeque = new ArrayDeque();
        List diagonals = diffResult.diagonals;
        // Diagonals are walked from last to first, so every update touches positions at or before
        // those already reported.
        int size = diagonals.size() - 1;
        int currentListSize = diffResult.oldListSize;
        int newPos = diffResult.newListSize;
        // Both cursors start past the end of their lists and move down to each diagonal's end.
        int oldPos = currentListSize;
        for (int diagonalIndex = size; diagonalIndex >= 0; diagonalIndex--) {
            Snake s = (Snake) diagonals.get(diagonalIndex);
            int diagonalSize = s.size;
            int oldEnd = s.x + diagonalSize;
            int newEnd = s.y + diagonalSize;
            // status flags: (status & 12) marks a moved item, (status & 4) a move with changed
            // contents, (status & 15) == 2 an in-place change; the matching position is status >> 4
            while (oldPos > oldEnd) {
                // Old items between this diagonal's end and the cursor are removed or moved.
                oldPos--;
                int status = diffResult.oldItemStatuses[oldPos];
                if ((status & 12) != 0) {
                    int matchPos = status >> 4;
                    // Looks for a postponed insertion of the matching new item, recorded by an
                    // earlier step of this walk.
                    PostponedUpdate postponedUpdate = DiffResult.findPostponed(arrayDeque, matchPos, false);
                    if (postponedUpdate != null) {
                        // Postponed positions are counted from the end of the list, which changes
                        // below them do not shift; example: size 10 and old position 7 store 2,
                        // and after one removal the size is 9 and the position is 9 - 2 - 1 = 6.
                        int movedPos = currentListSize - postponedUpdate.currentPos - 1;
                        listUpdateCallback.onMoved(oldPos, movedPos);
                        if ((status & 4) != 0) {
                            diffResult.callback.getChangePayload(oldPos, matchPos);
                            listUpdateCallback.onChanged(movedPos, 1);
                        }
                    } else {
                        // The other end of the move is not known yet, so the item is kept as a
                        // postponed removal counted from the end.
                        arrayDeque.add(new PostponedUpdate(oldPos, currentListSize - oldPos - 1, true));
                    }
                } else {
                    // An item with no move flags is a plain removal, which shrinks the current
                    // size.
                    listUpdateCallback.onRemoved(oldPos, 1);
                    currentListSize--;
                }
            }
            // New items between this diagonal's end and the cursor are inserted or moved into
            // place at oldPos.
            while (newPos > newEnd) {
                newPos--;
                int status = diffResult.newItemStatuses[newPos];
                if ((status & 12) != 0) {
                    int matchPos = status >> 4;
                    PostponedUpdate postponedUpdate2 = DiffResult.findPostponed(arrayDeque, matchPos, true);
                    if (postponedUpdate2 == null) {
                        // Stored as the insertion point counted from the end, without the minus
                        // one used for removals.
                        arrayDeque.add(new PostponedUpdate(newPos, currentListSize - oldPos, false));
                    } else {
                        // The matching old item, found in the deque, is moved to the current
                        // position.
                        listUpdateCallback.onMoved(currentListSize - postponedUpdate2.currentPos - 1, oldPos);
                        if ((status & 4) != 0) {
                            diffResult.callback.getChangePayload(matchPos, newPos);
                            listUpdateCallback.onChanged(oldPos, 1);
                        }
                    }
                } else {
                    // A plain insertion at oldPos grows the current size.
                    listUpdateCallback.onInserted(oldPos, 1);
                    currentListSize++;
                }
            }
            // The cursors jump to the diagonal's start, since items on a diagonal stay in place.
            oldPos = s.x;
            int oldItem = oldPos;
            int newItem = s.y;
            for (int offset = 0; offset < diagonalSize; offset++) {
                // Only items whose low four status bits equal 2 are reported as changed in place.
                if ((diffResult.oldItemStatuses[oldItem] & 15) == 2) {
                    diffResult.callback.getChangePayload(oldItem, newItem);
                    listUpdateCallback.onChanged(oldItem, 1);
                }
                oldItem++;
                newItem++;
            }
            newPos = s.y;
        }
        // Sends any event the logger still holds before the list-changed notification.
        listUpdateCallback.dispatchLastEvent();
        // Passes transition.e as the runnable to run when the list change is reported.
        differ.onCurrentListChanged((Runnable) transition.e);
    }

    @Override
    public String toString() {
        // Only kind 0 has its own text, the class name and the callback in args; every other kind
        // uses the default.
        switch (kind) {
            case 0 -> {
                return DispatchTask.class.getSimpleName() + "," + ((LocationState) args);
            }
            default -> {
                return super.toString();
            }
        }
    }
}
