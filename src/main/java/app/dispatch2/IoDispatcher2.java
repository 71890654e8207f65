/*
 * Provides the IO dispatcher as a singleton with no threads of its own. It forwards every task to
 * the scheduler of DefaultDispatcher.instance with the second argument true, and dispatchYield
 * differs from dispatch only by passing true as the third argument.
 */
package app.dispatch2;

import V3.CoroutineContext;

import q4.CoroutineDispatcher;

import v4.Assertions;

import v4.NamedDispatcher;

public final class IoDispatcher2 extends CoroutineDispatcher {
    public static final IoDispatcher2 instance = new IoDispatcher2();

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        DefaultDispatcher.instance.scheduler.dispatch(runnable, true, false);
    }

    @Override
    public final void dispatchYield(CoroutineContext coroutineContext, Runnable runnable) {
        DefaultDispatcher.instance.scheduler.dispatch(runnable, true, true);
    }

    @Override
    public final CoroutineDispatcher limitedParallelism(int parallelism, String str) {
        Assertions.checkParallelism(parallelism);
        // The cutoff here is MAX_POOL_SIZE, not the core size that DefaultDispatcher uses; smaller
        // requests go to the inherited limitedParallelism.
        return parallelism >= DispatcherConfig.MAX_POOL_SIZE ? (str != null ? new NamedDispatcher(this, str) : this) : super.limitedParallelism(parallelism, str);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
