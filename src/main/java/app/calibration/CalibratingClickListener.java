/*
 * Click listener for the calibrating screen whose action picks the reaction: 0 shows the
 * activity's prompt dialog, and any other value calls cancelAndFinish on it.
 */
package app.calibration;

import android.view.View;

import com.valvivio.novuto.ble.CalibratingActivity;

public final class CalibratingClickListener implements View.OnClickListener {
    public final int action;
    public final CalibratingActivity activity;

    public CalibratingClickListener(CalibratingActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View it) {
        CalibratingActivity activity = this.activity;
        // The clicked view is ignored; only the action fixed at construction decides the branch.
        switch (this.action) {
            case 0:
                {
                    CalibratingActivity.Companion companion = CalibratingActivity.Companion;
                    activity.showPromptDialog();
                    return;
                }
            default:
                {
                    CalibratingActivity.Companion companion = CalibratingActivity.Companion;
                    activity.cancelAndFinish();
                    return;
                }
        }
    }
}
