package app.calibration;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;

import com.valvivio.novuto.ble.CalibratingActivity;
import com.valvivio.novuto.ble.CalibrationActivity;
import com.valvivio.novuto.ble.QrScanActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Job;

/**
 * One back handler for several screens, chosen by kind. Kind 4 forwards to a callback function, and
 * kinds above 4 pop the NavController's back stack.
 */
public final class ActivityBackCallback extends OnBackPressedCallback {
    public final int kind;
    public final Object target;

    /**
     * Starts enabled. This overload is chosen only when the argument's static type is
     * ComponentActivity.
     */
    public ActivityBackCallback(ComponentActivity target, int kind) {
        super(true);
        this.kind = kind;
        this.target = target;
    }

    /**
     * Starts disabled and handles no back presses until it is enabled.
     */
    public ActivityBackCallback(Object target, int kind) {
        super(false);
        this.kind = kind;
        this.target = target;
    }

    public ActivityBackCallback(boolean flags, Function1<OnBackPressedCallback, Unit> target) {
        super(flags);
        this.kind = 4;
        this.target = target;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.kind) {
            case 0:
                {
                    CalibratingActivity.Companion companion = CalibratingActivity.Companion;
                    ((CalibratingActivity) this.target).showPromptDialog();
                    return;
                }
            case 1:
                ((CalibrationActivity) this.target).finish();
                return;
            case 2:
                {
                    Activity activity = (QrScanActivity) this.target;
                    // The pending scan is cancelled under the policy lock so that it is read and cancelled
                    // atomically with other holders of the lock.
                    synchronized (BindAccessPolicy.lock) {
                        Job job = BindAccessPolicy.pendingScan;
                        if (job != null) {
                            job.cancel(null);
                        }
                    }
                    activity.finish();
                    return;
                }
            case 3:
                {
                    FragmentManager fragmentManager = (FragmentManager) this.target;
                    // Pending transactions run first, so the check sees the current back stack.
                    fragmentManager.executePendingTransactions();
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStackImmediate();
                    }
                    return;
                }
            case 4:
                {
                    ((Function1<OnBackPressedCallback, Unit>) this.target).invoke(this);
                    return;
                }
            default:
                ((NavController) this.target).popBackStack();
                return;
        }
    }
}
