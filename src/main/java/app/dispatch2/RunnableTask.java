/*
 * Wraps a plain Runnable as a Task2 that carries its submission time and blocking flag; run
 * delegates straight to the wrapped block.
 */
package app.dispatch2;

import e0.StringBuilderUtils;

import q4.CoroutineBuilders;

public final class RunnableTask extends Task2 {
    public final Runnable block;

    public RunnableTask(Runnable block, long submissionTime, boolean blocking) {
        super(submissionTime, blocking);
        this.block = block;
    }

    @Override
    public final void run() {
        this.block.run();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Task[");
        Runnable runnable = this.block;
        sb.append(runnable.getClass().getSimpleName());
        sb.append('@');
        sb.append(CoroutineBuilders.hexAddress(runnable));
        sb.append(", ");
        sb.append(this.submissionTime);
        sb.append(", ");
        // The text reads like Task[SimpleName@hexAddress, submissionTime, Blocking], and the last
        // part reads Non-blocking when the flag is false.
        return StringBuilderUtils.finish(sb, this.blocking ? "Blocking" : "Non-blocking", ']');
    }
}
