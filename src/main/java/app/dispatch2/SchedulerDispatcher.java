/*
 * Base for dispatchers backed by a CoroutineScheduler created once in the constructor. dispatch
 * and dispatchYield both hand the Runnable to that scheduler and differ only in the boolean they
 * pass. getExecutor exposes the scheduler itself as the Executor.
 */
package app.dispatch2;

import java.util.concurrent.Executor;

import V3.CoroutineContext;

import q4.ExecutorDispatcher;

public abstract class SchedulerDispatcher extends ExecutorDispatcher {
    public final CoroutineScheduler scheduler;

    public SchedulerDispatcher(int corePoolSize, String name, int maxPoolSize, long keepAlive) {
        this.scheduler = new CoroutineScheduler(corePoolSize, name, maxPoolSize, keepAlive);
    }

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        // The trailing int is the Kotlin default-argument mask, so any parameter not given here
        // takes the scheduler's default value.
        CoroutineScheduler.dispatch$default(this.scheduler, runnable, false, 6);
    }

    @Override
    public final void dispatchYield(CoroutineContext coroutineContext, Runnable runnable) {
        CoroutineScheduler.dispatch$default(this.scheduler, runnable, true, 2);
    }

    @Override
    public final Executor getExecutor() {
        return this.scheduler;
    }
}
