/*
 * Click action for the location settings activity. Index 0 finishes the activity with a false
 * result, and any other index marks the settings screen as opened; either way it returns Unit.
 */
package location;

import kotlin.Unit;
import com.valvivio.novuto.location.LocationSettingsActivity;
import kotlin.jvm.functions.Function0;

public final class LocationSettingsAction implements Function0<Object> {
    public final LocationSettingsActivity activity;
    public final int index;

    public LocationSettingsAction(LocationSettingsActivity activity, int index) {
        // Fixed per instance; for example, 1 and -1 both take the default branch.
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.index) {
            case 0: {
                this.activity.finishWithResult(false);
                return unit;
            }
            default: {
                this.activity.setSettingsOpened(true);
                return unit;
            }
        }
    }
}
