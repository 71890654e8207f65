/*
 * Provides the shared default coroutine dispatcher as one static instance built from
 * DispatcherConfig. That instance owns the CoroutineScheduler inherited from SchedulerDispatcher,
 * and IoDispatcher2 also dispatches onto that scheduler. Closing is refused, so the shared
 * scheduler stays usable.
 */
package app.dispatch2;

import q4.CoroutineDispatcher;

import v4.Assertions;

import v4.NamedDispatcher;

public final class DefaultDispatcher extends SchedulerDispatcher {
    public static final DefaultDispatcher instance;

    static {
        int corePoolSize = DispatcherConfig.CORE_POOL_SIZE;
        int maxPoolSize = DispatcherConfig.MAX_POOL_SIZE;
        long keepAlive = DispatcherConfig.IDLE_WORKER_KEEP_ALIVE_NS;
        String name = DispatcherConfig.DEFAULT_SCHEDULER_NAME;
        // The constructor takes the name second, between the core and max pool sizes.
        instance = new DefaultDispatcher(corePoolSize, name, maxPoolSize, keepAlive);
    }

    public DefaultDispatcher(int corePoolSize, String name, int maxPoolSize, long keepAlive) {
        super(corePoolSize, name, maxPoolSize, keepAlive);
    }

    @Override
    public final CoroutineDispatcher limitedParallelism(int parallelism, String str) {
        // Checks the requested parallelism
        Assertions.checkParallelism(parallelism);
        // Requests at or above CORE_POOL_SIZE are served by this instance, wrapped in
        // NamedDispatcher only when a name is given; smaller requests get the inherited limited
        // view.
        return parallelism >= DispatcherConfig.CORE_POOL_SIZE ? (str != null ? new NamedDispatcher(this, str) : this) : super.limitedParallelism(parallelism, str);
    }

    @Override
    public final void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public final String toString() {
        return "Dispatchers.Default";
    }
}
