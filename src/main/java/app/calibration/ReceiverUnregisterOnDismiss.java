package app.calibration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.ResultKt;

/**
 * {@link DialogInterface.OnDismissListener} that unregisters {@link #receiver} from
 * {@link #activity} when the dialog is dismissed.
 */
public final class ReceiverUnregisterOnDismiss implements DialogInterface.OnDismissListener {
    public final Activity activity;
    public final BroadcastReceiver receiver;

    public ReceiverUnregisterOnDismiss(Activity activity, BroadcastReceiver receiver) {
        this.activity = activity;
        this.receiver = receiver;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Context context = this.activity;
        BroadcastReceiver receiver = this.receiver;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example on a second dismiss. The catch keeps dismissal from
            // crashing.
            context.unregisterReceiver(receiver);
        } catch (Throwable e) {
            // Failures to unregister are swallowed.
            ResultKt.createFailure(e);
        }
    }
}
