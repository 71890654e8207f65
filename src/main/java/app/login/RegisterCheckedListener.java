/*
 * Check-change listener for RegisterActivity that re-runs the activity's input validation whenever
 * a compound button toggles.
 */
package app.login;

import android.widget.CompoundButton;

import com.valvivio.novuto.RegisterActivity;

public final class RegisterCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final RegisterActivity activity;
    public final int mode;

    public RegisterCheckedListener(RegisterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        RegisterActivity activity = this.activity;
        // Case 0 and the default make the same call, so any mode value behaves alike, and
        // isChecked is ignored.
        switch (mode) {
            case 0:
                activity.validateInput();
                break;
            default:
                activity.validateInput();
                break;
        }
    }
}
