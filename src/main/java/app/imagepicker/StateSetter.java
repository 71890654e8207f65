/*
 * Sets a shared MutableState to a fixed Boolean when invoked, with id selecting the value and how
 * it is written. Ids 0, 1, 6, 8 and 14 write TRUE and ids 2 to 5, 7, 9, 12 and 13 write FALSE
 * directly through setValue. Ids 10 and 11 call RideScreenKt.setFlag with false, while 15 to 18
 * and any other id call it with true. Each call returns Unit.
 */
package app.imagepicker;

import kotlin.Unit;
import app.ride6.RideScreenKt;
import kotlin.jvm.functions.Function0;
import androidx.compose.runtime.MutableState;

public final class StateSetter implements Function0<Unit> {
    public final MutableState state;
    /**
     * Fixed per instance. Several ids behave the same; for example, 0 and 1 both set TRUE.
     */
    public final int id;

    public StateSetter(MutableState state, int id) {
        this.id = id;
        this.state = state;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        MutableState mutableState = this.state;
        // Any id outside 0 to 18, negatives included, falls to the default branch and calls
        // setFlag with true.
        switch (this.id) {
            case 0: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 1: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 2: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 3: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 4: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 5: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 6: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 7: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 8: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 9: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 10: {
                // Ids 10 and 11 go through RideScreenKt.setFlag rather than writing the state with
                // setValue.
                RideScreenKt.setFlag(mutableState, false);
                return unit;
            }
            case 11: {
                RideScreenKt.setFlag(mutableState, false);
                return unit;
            }
            case 12: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 13: {
                mutableState.setValue(Boolean.FALSE);
                return unit;
            }
            case 14: {
                mutableState.setValue(Boolean.TRUE);
                return unit;
            }
            case 15: {
                // From id 15 upward, setFlag with true replaces the direct TRUE write used by the
                // lower ids.
                RideScreenKt.setFlag(mutableState, true);
                return unit;
            }
            case 16: {
                RideScreenKt.setFlag(mutableState, true);
                return unit;
            }
            case 17: {
                RideScreenKt.setFlag(mutableState, true);
                return unit;
            }
            case 18: {
                RideScreenKt.setFlag(mutableState, true);
                return unit;
            }
            default: {
                RideScreenKt.setFlag(mutableState, true);
                return unit;
            }
        }
    }
}
