/*
 * Holds a one-argument callback and a GpsSignalStatus so the status can be delivered later as a
 * Runnable; run passes the stored value to the callback.
 */
package app.map;

import kotlin.jvm.functions.Function1;

public final class CallbackTask implements Runnable {
    public final Function1 callback;
    public final GpsSignalStatus value;
    public final int mode;

    public CallbackTask(Function1 callback, GpsSignalStatus value, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        // Both branches make the same call, so mode does not change what run does.
        switch (this.mode) {
            case 0:
                this.callback.invoke(this.value);
                break;
            default:
                this.callback.invoke(this.value);
                break;
        }
    }
}
