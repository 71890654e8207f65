/*
 * Static helpers for futures, used with DispatchTask. getDone insists the future is finished and
 * then reads it through getUninterruptibly, which keeps waiting across interrupts.
 * addCallbackAndCancel attaches a kind 0 DispatchTask so a finished future's outcome reaches a
 * wrapped ResultCallback, and can cancel the source when the callback's future is cancelled.
 * transformWith registers a TransformListener on the input and returns it.
 */
package app.permission;

import app.util.MiscUtils;
import completer.CancelHandle;
import completer.ResultCallback;
import executors.FutureFactory;
import executors.TaskExecutor;
import listeners.CancelListener;
import workimpl.TaskExecutors;

import com.amap.api.col._3nsl.D2_2;
import com.amap.api.col._3nsl.H0_2;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class FutureUtils {

    public static final D2_2 sharedPool = new D2_2(2);

    public static <V extends Object> V getDone(Future<V> aFuture)
            throws ExecutionException {
        // A future that is not yet done fails this check, so the read below never waits.
        MiscUtils.checkState(aFuture.isDone(), "Future was expected to be done, " + aFuture);
        return getUninterruptibly(aFuture);
    }

    public static <V extends Object> V getUninterruptibly(Future<V> future)
            throws ExecutionException {
        boolean interrupted = false;
        // Each interrupt is noted and get is retried, so the call returns only with a result or a
        // failure.
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                // The interrupt is restored on every exit, including when get throws.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static ImmediateFuture immediateOf(
            Object value) {
        // A null value always maps to the shared NULL_FUTURE instance.
        if (value == null) {
            return ImmediateFuture.NULL_FUTURE;
        }
        return new ImmediateFuture(value, 0);
    }

    public static ListenableFuture wrapCancellable(ListenableFuture future) {
        future.getClass();
        // A future that is already done is returned unwrapped.
        if (future.isDone()) {
            return future;
        }
        CombineTransform callingComputationComponent = new CombineTransform(future, 0);
        return FutureFactory.create(callingComputationComponent);
    }

    public static void addCallbackAndCancel(boolean shouldCancel, ListenableFuture aGuavaFuture,
                                            ResultCallback result, TaskExecutor aH3TaskExecutorAdapter) {
        // These getClass calls throw NullPointerException early on a null argument.
        aGuavaFuture.getClass();
        result.getClass();
        aH3TaskExecutorAdapter.getClass();
        H0_2 callbackWrapper = new H0_2(result);


        // Runs kind 0 on the given executor once the future completes, forwarding its outcome to
        // the wrapper.
        Runnable runnable = new DispatchTask(0, aGuavaFuture, callbackWrapper);
        Executor executor = aH3TaskExecutorAdapter;

        aGuavaFuture.addListener(runnable, executor);
        if (shouldCancel) {
            // cancels the source future when the completer's future is cancelled
            CancelListener runnable2 = new CancelListener(aGuavaFuture, 4);
            TaskExecutor executor2 = TaskExecutors.directExecutor();
            CancelHandle handle = result.future;
            // Without a completer future there is nothing to watch, so no cancel link is made.
            if (handle != null) {
                handle.addListener(runnable2, executor2);
            }
        }
    }

    public static TransformListener transformWith(
            ListenableFuture input,
            Callback function,
            Executor executor) {
        TransformListener ChannelCoroutine = new TransformListener(function, input);
        // The listener itself is returned and does its work when the input completes.
        input.addListener(ChannelCoroutine, executor);
        return ChannelCoroutine;
    }
}
