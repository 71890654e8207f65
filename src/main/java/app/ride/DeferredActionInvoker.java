package app.ride;

import lang.Unit;

import androidx.lifecycle.X_2;

import routing.NavDestinationRecord;
import routing.ScanResultHandler;

import functional.Thunk;

/**
 * A deferred UI action chosen by kind. 0, 2, 4 and 5 dismiss. 1 and 3 open "site_search". 6 opens
 * "free_ride". Any other kind first sets the posture calibration flag, then opens "free_ride".
 */
public final class DeferredActionInvoker implements Thunk {
    public final ScanResultHandler owner;
    public final int kind;

    public DeferredActionInvoker(final ScanResultHandler owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                this.owner.dismiss();
                return Unit.INSTANCE;
            }
            case 1: {
                ScanResultHandler.navigate(this.owner, "site_search", null, 6);
                return Unit.INSTANCE;
            }
            case 2: {
                this.owner.dismiss();
                return Unit.INSTANCE;
            }
            case 3: {
                ScanResultHandler.navigate(this.owner, "site_search", null, 6);
                return Unit.INSTANCE;
            }
            case 4: {
                this.owner.dismiss();
                return Unit.INSTANCE;
            }
            case 5: {
                this.owner.dismiss();
                return Unit.INSTANCE;
            }
            case 6: {
                ScanResultHandler.navigate(this.owner, "free_ride", null, 6);
                return Unit.INSTANCE;
            }
            default: {
                final ScanResultHandler owner = this.owner;
                final NavDestinationRecord current = (NavDestinationRecord)owner.navigator.current();
                if (current != null) {
                    // The flag is written only if both the current destination and its state
                    // exist. Navigation to "free_ride" happens either way.
                    final X_2 postureState = (X_2)current.postureState.getValue();
                    if (postureState != null) {
                        postureState.c(Boolean.TRUE, "openPostureCalibration");
                    }
                }
                ScanResultHandler.navigate(owner, "free_ride", null, 6);
                return Unit.INSTANCE;
            }
        }
    }
}
