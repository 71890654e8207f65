package app.calibration;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import callbacks.ActivityResultFlags;
import com.valvivio.novuto.ble.CalibratingActivity;
import com.valvivio.novuto.ble.CalibrationActivity;
import com.valvivio.novuto.ble.QrScanActivity;
import coroutines.CoroutineJob;
import functional.ActionCallback;
import scanning.ScanResultHandler;

/**
 * One back handler for several screens, chosen by kind. Kind 4 forwards to an ActionCallback, and
 * kinds above 4 go to ScanResultHandler.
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

    public ActivityBackCallback(boolean flags, ActivityResultFlags target) {
        super(flags);
        this.kind = 4;
        this.target = target;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.kind) {
            case 0:
                {
                    CalibratingActivityCompanion companion = CalibratingActivity.Companion;
                    ((CalibratingActivity) this.target).showPromptDialog();
                    return;
                }
            case 1:
                ((CalibrationActivity) this.target).finish();
                return;
            case 2:
                {
                    int marker = QrScanActivity.companionMarker;
                    Activity activity = (QrScanActivity) this.target;
                    // The scan job is cancelled under scanLock so that it is read and cancelled
                    // atomically with other holders of the lock.
                    synchronized (BleSessionHolder.scanLock) {
                        CoroutineJob job = BleSessionHolder.scanJob;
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
                    // Pending transactions run first, so the enabled check sees the current back
                    // stack.
                    fragmentManager.execPendingActions(true);
                    if (fragmentManager.mOnBackPressedCallback.isEnabled()) {
                        fragmentManager.popBackStackImmediate();
                    } else {
                        // With the fragment callback disabled, the press is passed on to the
                        // activity dispatcher.
                        fragmentManager.mOnBackPressedDispatcher.onBackPressed();
                    }
                    return;
                }
            case 4:
                {
                    ((ActionCallback) this.target).invoke(this);
                    return;
                }
            default:
                ((ScanResultHandler) this.target).handleBack();
                return;
        }
    }
}
