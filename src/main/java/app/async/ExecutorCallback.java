/*
 * Hands work to an executor: w builds an ExecutorTask for the given completer, casts control.d to
 * Executor, submits the task to it and returns a fixed string, one per branch. A control.d of
 * another type throws ClassCastException before anything is submitted.
 */
package app.async;

import java.util.concurrent.Executor;

import s1.h_2;
import s1.i;

import w1.e_2;

public final class ExecutorCallback implements i {
    public final int kind;
    public final e_2 control;

    public ExecutorCallback(e_2 control, int kind) {
        this.kind = kind;
        this.control = control;
    }

    @Override
    public final Object w(h_2 completer) {
        int kind = this.kind;
        e_2 control = this.control;
        switch (kind) {
            case 0:
                ExecutorTask addTask = new ExecutorTask(control, completer, 0);
                ((Executor) control.d).execute(addTask);
                return "addCaptureRequestOptions";
            // Any kind other than 0 takes this branch, so kind 1 and, say, 7 both submit a task of
            // kind 1.
            default:
                ExecutorTask clearTask = new ExecutorTask(control, completer, 1);
                ((Executor) control.d).execute(clearTask);
                return "clearCaptureRequestOptions";
        }
    }
}
