/*
 * Navigation callback chosen by kind. Kinds 0, 2, 4 and 5 pop the back stack, 1 and 3 navigate to
 * "site_search", and 6 navigates to "free_ride". Any other value sets openPostureCalibration to
 * true on the current entry's saved state, then navigates to "free_ride".
 */
package app.ride;

import kotlin.Unit;

import androidx.lifecycle.SavedStateHandle;

import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavHostController;

import kotlin.jvm.functions.Function0;

public final class DeferredActionInvoker implements Function0<Object> {
    public final NavHostController owner;
    public final int kind;

    public DeferredActionInvoker(final NavHostController owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // Every value outside 0 to 6, negatives included, takes the default branch.
        switch (this.kind) {
            case 0: {
                this.owner.popBackStack();
                return Unit.INSTANCE;
            }
            case 1: {
                this.owner.navigate("site_search");
                return Unit.INSTANCE;
            }
            case 2: {
                this.owner.popBackStack();
                return Unit.INSTANCE;
            }
            case 3: {
                this.owner.navigate("site_search");
                return Unit.INSTANCE;
            }
            case 4: {
                this.owner.popBackStack();
                return Unit.INSTANCE;
            }
            case 5: {
                this.owner.popBackStack();
                return Unit.INSTANCE;
            }
            case 6: {
                this.owner.navigate("free_ride");
                return Unit.INSTANCE;
            }
            // The flag is written before navigate, so it sits on the entry current at that moment,
            // not on the new free_ride entry.
            default: {
                final NavHostController owner = this.owner;
                // With no current entry the flag is skipped, but navigation to "free_ride" still
                // happens.
                final NavBackStackEntry current = owner.getCurrentBackStackEntry();
                if (current != null) {
                    final SavedStateHandle postureState = current.getSavedStateHandle();
                    if (postureState != null) {
                        postureState.set("openPostureCalibration", Boolean.TRUE);
                    }
                }
                owner.navigate("free_ride");
                return Unit.INSTANCE;
            }
        }
    }
}
