/*
 * Runnable that calls updateLuminanceMarker on the calibrating activity with the index captured
 * when the runnable was built.
 */
package app.calibration;

import com.valvivio.novuto.ble.CalibratingActivity;

public final class CalibratingRunnable implements Runnable {
    public final int action;
    public final CalibratingActivity activity;
    public final int index;

    public CalibratingRunnable(CalibratingActivity activity, int index, int action) {
        this.action = action;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        int index = this.index;
        CalibratingActivity activity = this.activity;
        // Both branches make the same call, so the action value does not change the outcome; only
        // the stored index matters.
        switch (this.action) {
            case 0:
                {
                    CalibratingActivity.Companion companion = CalibratingActivity.Companion;
                    activity.updateLuminanceMarker(index);
                    return;
                }
            default:
                {
                    CalibratingActivity.Companion companion = CalibratingActivity.Companion;
                    activity.updateLuminanceMarker(index);
                    return;
                }
        }
    }
}
