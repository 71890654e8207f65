/*
 * Click listener for the connection-type screen, with behaviour chosen by action. Action 0 leaves
 * the screen: it cancels the shared connect job and completes any waiting device selection with
 * null, each under its own lock, then finishes the activity. Action 1 launches
 * ConnectionLaunchBlock in the lifecycle scope only while the activity's connecting flag is clear.
 * Any other action launches ConnectionAltBlock with no guard.
 */
package app.calibration;

import android.view.View;

import androidx.lifecycle.LifecycleOwnerKt;

import com.valvivio.novuto.ble.ConnectionTypeActivity;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class ConnectionTypeClickListener implements View.OnClickListener {
    public final int action;
    public final ConnectionTypeActivity activity;

    public ConnectionTypeClickListener(ConnectionTypeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        switch (this.action) {
            case 0:
                {
                    ConnectionTypeCompanion companion = ConnectionTypeActivity.Companion;
                    // The job is read and cancelled under connectLock, so no other holder of the
                    // lock can replace it between the null check and the cancel.
                    synchronized (BleSessionHolder.connectLock) {
                        Job job = BleSessionHolder.connectJob;
                        if (job != null) {
                            job.cancel(null);
                        }
                    }
                    // Leaving abandons the waiting device selection, as the system back does.
                    synchronized (DeviceDiffCallback.lock) {
                        // Completing with null releases whatever waits on the selection, with no
                        // device.
                        if (DeviceDiffCallback.pendingDevice != null) DeviceDiffCallback.pendingDevice.complete(null);
                    }
                    this.activity.finish();
                    return;
                }
            case 1:
                {
                    ConnectionTypeCompanion companion = ConnectionTypeActivity.Companion;
                    ConnectionTypeActivity activity = this.activity;
                    // The flag is set on the click thread before the launch, so a second tap that
                    // comes before the coroutine runs already sees it set and launches nothing.
                    if (!activity.connecting) {
                        activity.connecting = true;
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                new ConnectionLaunchBlock(activity));
                    }
                    return;
                }
            default:
                {
                    ConnectionTypeCompanion companion = ConnectionTypeActivity.Companion;
                    ConnectionTypeActivity activity = this.activity;
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                            new ConnectionAltBlock(activity));
                    return;
                }
        }
    }
}
