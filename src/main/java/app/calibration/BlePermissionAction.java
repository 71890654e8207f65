/*
 * A Function0 that runs one of two exits from the BLE permission screen, chosen by action. Action
 * 0 just finishes the activity, and any other value first opens the system settings page for this
 * app's package, then finishes. Both branches return Unit.
 */
package app.calibration;

import android.content.Intent;
import android.net.Uri;

import com.valvivio.novuto.ble.BlePermissionActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BlePermissionAction implements Function0<Object> {
    public final int action;
    public final BlePermissionActivity activity;

    public BlePermissionAction(BlePermissionActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        BlePermissionActivity activity = this.activity;
        // Only 0 is tested, so every other action value, negative ones included, takes the
        // settings branch.
        switch (this.action) {
            case 0:
                {
                    activity.finish();
                    return unit;
                }
            default:
                {
                    // Opens this app's system settings page.
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.fromParts("package", activity.getPackageName(), null)));
                    activity.finish();
                    return unit;
                }
        }
    }
}
