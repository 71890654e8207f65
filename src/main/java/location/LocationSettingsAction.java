package location;

import core.Unit;
import com.valvivio.novuto.location.LocationSettingsActivity;
import functional.Thunk;

public final class LocationSettingsAction implements Thunk {
    public final LocationSettingsActivity activity;
    public final int index;

    public LocationSettingsAction(LocationSettingsActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.a;
        // Index 0 finishes with a false result. Every other index only records that the settings
        // screen was opened.
        switch (this.index) {
            case 0: {
                this.activity.finishWithResult(false);
                return unit;
            }
            default: {
                this.activity.settingsOpened = true;
                return unit;
            }
        }
    }
}
