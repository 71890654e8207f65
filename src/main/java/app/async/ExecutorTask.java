/*
 * Runnable that calls control.i with the stored completer when it runs. Both kind branches make
 * that same call, so the kind value changes nothing about what runs.
 */
package app.async;

import s1.h_2;

import w1.e_2;

public final class ExecutorTask implements Runnable {
    public final int kind;
    public final e_2 control;
    public final h_2 completer;

    public ExecutorTask(e_2 control, h_2 completer, int kind) {
        this.kind = kind;
        this.control = control;
        this.completer = completer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.control.i(this.completer);
                break;
            default:
                this.control.i(this.completer);
                break;
        }
    }
}
