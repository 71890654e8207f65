/*
 * Check-change listener for EmailRegisterActivity that asks the activity to refresh its register
 * button whenever a compound button toggles.
 */
package app.login;

import android.widget.CompoundButton;

import com.valvivio.novuto.EmailRegisterActivity;

public final class EmailRegisterCheckedListener implements CompoundButton.OnCheckedChangeListener {

    public final EmailRegisterActivity activity;
    public final int mode;

    public EmailRegisterCheckedListener(EmailRegisterActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EmailRegisterActivity activity = this.activity;
        // Mode 0 and every other value make the same call, so mode does not change the behavior,
        // and isChecked is not consulted.
        switch (mode) {
            case 0:
                activity.updateRegisterButton();
                break;
            default:
                activity.updateRegisterButton();
                break;
        }
    }
}
